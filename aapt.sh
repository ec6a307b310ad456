#!/bin/bash
# Unpacks the classes of each aar dependency (Robolectric's test ones too) into target/classes,
# then compiles the app's resources with theirs into R (target/generated-sources/r) and the
# resource package target/app.ap_ that Robolectric loads.
set -e
cd target
res=(-S ../src/main/res)
packages=
mkdir -p aar generated-sources/r
for aar in aars/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F app.ap_ --extra-packages "${packages#:}"
