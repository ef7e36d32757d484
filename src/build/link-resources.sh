#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their jars go into
# target/classes, their res into target/aar/<name>/res. Then Debian's aapt links src/main/res with
# them into target/resources.ap_ (read by Robolectric) and writes the R classes of every package.
set -euo pipefail
cd "$(dirname "$0")/../.."
target=target
mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        values="$dir/res/values/values.xml"
        if [ -f "$values" ]; then
            # android:lStar (API 31) is unknown to Debian's framework-res.apk: use a local attr.
            sed -i -e 's/"android:lStar"/"lStar"/g' \
                -e 's/<id name=/<item type="id" name=/g' "$values"
        fi
        res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    ${extra:+--extra-packages "$extra"} \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
