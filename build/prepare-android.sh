#!/bin/bash
# Unpacks the AARs that Maven copied to TARGET/aar, puts their classes on the class paths
# and has aapt generate R for the app and the libraries that have resources.
set -e
t="$1"
for a in $(find "$t/aar" -name '*.aar'); do
  d="${a%.aar}"
  if [ ! -d "$d" ]; then mkdir -p "$d" && unzip -qo "$a" -d "$d"; fi
done
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
for scope in main test; do
  out="$t/classes"; [ $scope = test ] && out="$t/test-classes"
  for j in $(find "$t/aar/$scope" -name classes.jar -o -path '*/libs/*.jar'); do unzip -qo "$j" -d "$out"; done
done
S=""; P=""
for a in $(find "$t/aar/main" -name '*.aar' | sort); do
  if [ -d "${a%.aar}/res" ]; then S="$S -S ${a%.aar}/res"; fi
done
for m in $(find "$t/aar/main" -name R.txt -size +0 | sort); do
  pk=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$m")/AndroidManifest.xml" | head -1)
  P="$P:$pk"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $S -A src/main/assets --extra-packages "${P#:}" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
