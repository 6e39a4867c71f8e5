#!/usr/bin/env bash
# Does what the Android Gradle plugin would: puts every AAR's classes on the class path
# (target/classes), links the app's resources with the libraries' through Debian's aapt, compiles
# the generated R classes and tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $target/classes $target/generated-sources/r
res_dirs=(-S src/main/res)
packages=()
for aar in $target/aars/*.aar; do
  dir=$target/aars/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $target/classes
  done
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework "${res_dirs[@]}" \
  --extra-packages "$extra" -J $target/generated-sources/r -F $target/resources.ap_
javac -nowarn -d $target/classes $(find $target/generated-sources/r -name '*.java')
mkdir -p $target/classes/com/android/tools
cat > $target/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.prirorio.cidnotifier1
PROPS
