#!/usr/bin/env bash
# Build step, run by Maven before compiling: puts the classes of the AARs that copy-dependencies left in
# target/aar on the class path (the colour picker jetified first, as the Android build does), links
# src/main/res with their res through Debian's aapt, compiles every R, and tells Robolectric where the
# resources are. $1: a class path holding jetifier-processor.
set -euo pipefail
cd target
rm -rf aar/jetified gen && mkdir -p aar/jetified gen classes/com/android/tools
java -cp "$1" ../build/Jetify.java aar/colorpicker-*.aar aar/jetified/colorpicker.aar
res=() packages=()
for aar in aar/*.aar; do
    [[ $aar == aar/colorpicker-* ]] && aar=aar/jetified/colorpicker.aar
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
manifest=$(cd ../src/main && pwd)/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$manifest" -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.fenvevo.slate\n' \
    "$PWD/resources.ap_" "$manifest" > classes/com/android/tools/test_config.properties
