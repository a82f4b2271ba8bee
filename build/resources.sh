#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied, puts their classes on the class
# path (target/classes), makes R.java and the resource package with aapt from the app's and the
# AARs' resources, and writes the config from which Robolectric reads them.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
main=$base/src/main
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
packages=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}/
  unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if [ -d "$aar"res ]; then res+=(-S "$aar"res); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" \
  -A "$main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$main/AndroidManifest.xml
android_merged_resources=$main/res
android_merged_assets=$main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.calrania.fakebook.android
PROPERTIES
