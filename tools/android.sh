#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes
# (those of the test AARs into target/test-classes),
# then compiles the app's and the
# libraries' resources with Debian's aapt: R classes for the app,
# its three library packages and each library whose classes read their own R, the resource
# package for Robolectric's binary resource mode, and the test config that points at it.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
out=target
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=com.obnomex.p4plib:com.obnomex.audio:com.prirovan.connector.sdk
for file in "$out"/aar/*.aar; do
  aar=${file%.aar}
  if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then
    rm -rf "$aar"
    unzip -qo "$file" -d "$aar"
    # aapt 1 knows ids in values only as <item type="id">
    if [ -d "$aar/res/values" ]; then
      sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$aar"/res/values/*.xml
    fi
  fi
  if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
  if [ -s "$aar/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  fi
done
for jar in "$out"/aar/*/classes.jar "$out"/aar/*/libs/*.jar; do
  if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
done
for file in "$out"/aar/test/*.aar; do
  unzip -qo "$file" classes.jar -d "${file%.aar}"
  unzip -qo "${file%.aar}/classes.jar" -d "$out/test-classes"
done
rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" "${assets[@]}" \
  --extra-packages "$packages" -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$top/$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=de.brimenex.android
PROPS
