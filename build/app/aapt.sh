#!/usr/bin/env bash
# Links src/main/res with the res/ of every AAR that build/libs unpacked, against Debian's framework-res.apk.
# Writes R.java for the app and for each library package (their classes read their own R), the resource
# package that Robolectric loads (binary mode), and the test_config.properties that points it there.
# Usage: aapt.sh <project root> <build/app/target>
set -euo pipefail
root=$(cd "$1" && pwd)
target=$2
aars=$root/build/libs/target/aars
mkdir -p "$target/generated-sources/r" "$target/robolectric/com/android/tools"
args=(-S "$root/src/main/res")
pkgs=()
rm -rf "$target/aar-res"
for d in "$aars"/*/; do
  if [ -d "$d/res" ]; then
    # this aapt knows <item type="id"> and not the newer <id> tag
    r=$target/aar-res/$(basename "$d")
    mkdir -p "$r" && cp -r "$d/res" "$r/"
    sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$r"/res/values/*.xml 2>/dev/null || true
    args+=(-S "$r/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/app.ap_"
cat > "$target/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_

android_custom_package=kr.co.obbelix.udlink
PROPS
