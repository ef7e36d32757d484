/*
 * Static helpers for the plugin's logging. ReadFile and WriteFile read and write files in the
 * app's private storage; WriteLogFile appends lines to the shared StepLog.txt and ClearLogFile
 * truncates it. WriteExternalLog overwrites a separate file in the app's external files directory.
 * Timestamp2JPDate turns epoch seconds into Tokyo-time text for log lines. IOExceptions are caught
 * and printed rather than thrown to callers.
 */
package com.obnonix.stepcounterplugin2;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UtilLogFile
{
    // -------------------------------------------------------------------------
    static public String ReadFile( Context context, String filename)
    {
        if( context == null )
        {
            // A null context gives the same empty string as a missing or unreadable file.
            return "";
        }
        try {
            FileInputStream fis = context.openFileInput(filename);
            InputStreamReader isr = new InputStreamReader(fis);
            StringBuilder total = new StringBuilder();
            // Reads in 1024-character chunks with the platform default charset until read returns
            // -1 at end of file.
            char[] buf = new char[1024];
            for( ; ; )
            {
                int len;
                len = isr.read( buf );
                if( len < 0 )
                {
                    break;
                }
                total.append( buf, 0, len );
            }
            isr.close();
            return total.toString();
        } 
        catch( FileNotFoundException e )
        {
            e.printStackTrace();
        } 
        catch( IOException e) 
        {
            e.printStackTrace();
        }
        return "";
    }

    // -------------------------------------------------------------------------
    static public String Timestamp2JPDate( long timestamp )
    {
        // Input is in seconds; for example, 0 formats as "19700101 09:00:00", since Tokyo is nine
        // hours ahead of UTC.
        Date date = new Date( timestamp * 1000L );
        // A new formatter is made on each call, so concurrent callers never share one.
        SimpleDateFormat jdf1 = new SimpleDateFormat("yyyyMMdd HH:mm:ss" );
        jdf1.setTimeZone( TimeZone.getTimeZone("Asia/Tokyo" ) );
        return jdf1.format( date );
    }

    // -------------------------------------------------------------------------
    static public void WriteLogFile( Context context, String strText )
    {
        // Appends the line to StepLog.txt through WriteFile.
        WriteFile( context , "StepLog.txt", strText + "\n", true );
    }

    // -------------------------------------------------------------------------
    // ログファイルをクリア
    static public void ClearLogFile()
    {
        final Context context = UnityPlayer.currentActivity.getApplicationContext();
        // An empty, non-appending write empties the file.
        WriteFile( context , "StepLog.txt", "", false);
    }

    // -------------------------------------------------------------------------
    static public void WriteExternalLog( String strText )
    {
        try
        {
            final Context context = UnityPlayer.currentActivity.getApplicationContext();
            // getExternalFilesDir(null) gives the app's root external files directory.
            File logFile = new File( context.getExternalFilesDir( null ) + "/StepCounterLog.txt" );
            // Append is false, so each call replaces the previous contents.
            FileOutputStream stream = new FileOutputStream( logFile, false );
            OutputStreamWriter writer = new OutputStreamWriter( stream );
             
            writer.write( strText );
            writer.flush();
            writer.close();
        }
        catch( FileNotFoundException e )
        {
            e.printStackTrace();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }

    // -------------------------------------------------------------------------
    // アプリ専用領域のファイルに書き込む。isAppendがfalseならファイルを置き換える
    static public void WriteFile( Context context , String filename, String text, boolean isAppend )
    {
        try
        {
            // MODE_PRIVATE without the append flag truncates an existing file before writing.
            FileOutputStream stream = context.openFileOutput( filename, isAppend ? Context.MODE_APPEND : Context.MODE_PRIVATE );
            OutputStreamWriter writer = new OutputStreamWriter( stream );

            writer.write( text );
            writer.flush();
            // Closing the writer also closes the underlying stream.
            writer.close();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }
}
