#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by each module in generate-sources:
# puts the unpacked AARs' classes on the class paths, runs Debian's aapt over the module's
# manifest, res/, assets/ and the AARs' res to make R and the resource apk, and writes the
# config through which Robolectric finds them.
# Usage: android.sh MODULE_DIR PACKAGE EXTRA_PACKAGES FRAMEWORK_RES_APK
set -euo pipefail
module=$1 package=$2 extra=$3 framework=$4
target=$module/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# Unpacks an AAR into a folder of the same name and its classes into the given folder.
unpack() {
  local aar=$1 classes=$2 dir=${1%.aar}
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd "$classes" && jar xf "$dir/classes.jar"); fi
}

res_args=(-S "$module/res")
for file in "$target"/aar/*.aar; do
  unpack "$file" "$target/classes"
  aar=${file%.aar}
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    extra="$extra:$pkg"
  fi
done
# AARs that only the tests use (androidx.test:monitor, which Robolectric needs).
for file in "$target"/aar-test/*.aar; do
  [ -f "$target/aar/$(basename "$file")" ] || unpack "$file" "$target/test-classes"
done

mkdir -p "$module/assets"
aapt package -f -m --auto-add-overlay \
  -M "$module/AndroidManifest.xml" "${res_args[@]}" -A "$module/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.apk" \
  --extra-packages "${extra#:}"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$module/AndroidManifest.xml
android_merged_assets=$module/assets
android_custom_package=$package
PROPS
