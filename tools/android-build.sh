#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <build dir>/aars (classes.jar into target/classes), links their
# res/ with the project's through Debian's aapt (R for every package, the resource apk Robolectric
# reads), and writes the test config that points Robolectric at that apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
resargs=() pkgs=() assetargs=()
for aar in $T/aars/*.aar; do
    d=$T/aars/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
        # aapt 10 rejects the short form <id name="x"/>
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    if [ -d "$d/assets" ]; then
        assetargs+=(-A "$d/assets")   # pdfbox-android's fonts and tables, read through PDFBoxResourceLoader
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        resargs+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}:com.syvavel.reader")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" "${assetargs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/resources.ap_
android_custom_package=uni.dcloud.io.uniplugin_module
PROPS
# native-lib stand-in (stubs/native-lib) for java.library.path
J=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p $T/native
gcc -shared -fPIC -O2 -Wall -I"$J/include" -I"$J/include/linux" stubs/native-lib/native-lib.c -o $T/native/libnative-lib.so -lcrypto
