#!/usr/bin/env bash
# Puts the AARs that Maven copied to $1 on the class path (their classes.jar unpacked into
# target/classes; Robolectric's androidx.test AARs too, as its tests need their classes) and links
# their resources with the app's through Debian's aapt, which writes R for the app and for each
# AAR's package into $2. Robolectric finds the result through
# com/android/tools/test_config.properties.
set -euo pipefail
aars=$1
rdir=$2
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
mkdir -p "$target/classes/com/android/tools" "$rdir"
res=()
packages=()
for aar in "$aars"/*.aar; do
    out=$target/aar/$(basename "$aar" .aar)
    rm -rf "$out"
    mkdir -p "$out"
    unzip -q "$aar" -d "$out"
    if [ -f "$out/classes.jar" ]; then
        unzip -q -o "$out/classes.jar" -d "$target/classes"
    fi
    if [ -d "$out/res" ]; then
        res+=(-S "$out/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$rdir" -F "$target/resources.ap_" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.dratalia.inspections
PROPERTIES
