#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources) with the build folder as its argument.
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes, so that they are on the compile and test class paths; their res folders and
# packages go to Debian's aapt, which writes R for this library and for each of those packages,
# and the resource package and test_config.properties that Robolectric loads.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt unzip >/dev/null || [ ! -f "$framework" ]; then
    apt-get update -q && apt-get install -y -q aapt android-framework-res unzip
fi
target=$1
base=$(dirname "$target")
res=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.jallevel.foundation
PROPERTIES
