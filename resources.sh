#!/usr/bin/env bash
# Runs from Maven (generate-sources): Debian's aapt makes R and the resource APK from the app's
# res/ and the unpacked AARs' res/, and the AARs' classes.jar are unpacked beside the app's classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
args=() packages=()
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
    [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done
for aar in $T/aar/*/; do
    [ -d "$aar/res" ] && args+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
# The app keeps its own Manifest.java.
rm -f $T/generated-sources/r/com/welvavik/bloodgroupfinder/Manifest.java
for jar in $T/aar/*/classes.jar; do unzip -qo "$jar" -d $T/classes -x 'META-INF/*'; done
for jar in $T/aar-test/*/classes.jar; do unzip -qo "$jar" -d $T/test-classes -x 'META-INF/*'; done
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.welvavik.bloodgroupfinder
PROPS
