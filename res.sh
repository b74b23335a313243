#!/bin/bash
# Run by Maven (generate-sources), after copy-dependencies has put the AARs in target/aars:
# puts each library's classes.jar into target/classes, packs the app's and the libraries'
# resources with Debian's aapt into target/resources.apk, and writes the library R classes.
set -e
cd "$(dirname "$0")/target"
res=() pkgs=()
for aar in aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res/values" ] || continue
  # aapt v1 takes <item type="id"/> where the AARs write <id/>
  sed -i 's|<id name=|<item type="id" name=|' "$d/res/values/values.xml"
  res+=(-S "$d/res")
  pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.apk \
  --custom-package "${pkgs[0]}" --extra-packages "$(IFS=:; echo "${pkgs[*]:1}")"
