#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the AARs, compile the resources with aapt
# (R classes and target/resources.ap_), build the JNI libraries, and write Robolectric's config.
set -euo pipefail
java_home=${1:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/native" "$t/aar-unpacked"

res_args=() packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-unpacked/$name
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
    dest=$t/classes
    case "$name" in androidx.test*) dest=$t/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$root/src/main/res" "${res_args[@]}" -A "$root/src/main/assets" \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

inc=(-I"$java_home/include" -I"$java_home/include/linux")
gcc -O2 -shared -fPIC "${inc[@]}" -o "$t/native/libniceeyes.so" \
    "$root/src/main/cpp/niceeyes.c" "$root/src/main/cpp/eyecolor.c" -lm
gcc -O2 -shared -fPIC "${inc[@]}" -I"$root/stubs/facetracker" -o "$t/native/libniceeyeslive.so" \
    "$root/src/main/cpp/niceeyeslive.c" "$root/src/main/cpp/eyecolor.c" "$root/stubs/facetracker/facetracker.c" -lm

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.brirato.niceeyeslivk
EOF
