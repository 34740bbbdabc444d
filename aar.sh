#!/bin/sh
# Lays out the AARs that Maven copied to target/aar (Maven puts no AAR on a class path), as an
# Android build would: their classes go to target/aar-classes; their resources with the library's
# manifest make the R classes (target/generated-sources/r) and the resource table that Robolectric
# loads (target/resources.ap_, named in src/test/resources/com/android/tools/test_config.properties).
set -e
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $framework ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip
fi
cd "$(dirname "$0")/target/aar"
res= packages=
for aar in *.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d ../aar-classes
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
mkdir -p ../generated-sources/r
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml $res \
  -I $framework -J ../generated-sources/r \
  --extra-packages "${packages#:}" -F ../resources.ap_
