#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar, puts its classes beside the app's in target/classes,
# and links the app's, Capacitor's ($1) and the AARs' resources with aapt into R sources and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r
res=() pkgs=
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $t/classes
  [ -d "$d/res" ] || continue
  # aapt 1 takes no <id name="…"/>
  sed -i 's/<id name=/<item type="id" name=/' "$d/res/values/values.xml" 2>/dev/null || true
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$1" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
