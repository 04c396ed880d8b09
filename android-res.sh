#!/usr/bin/env bash
# Passo Android do build Maven (no lugar do Gradle): põe as classes dos AARs no
# class path, gera os R das bibliotecas e compila os recursos com o aapt num
# resources.apk, que o Robolectric carrega (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/gen" "$t/assets"

res=(-S src/main/res -S "$cap/res")
pkgs=com.capacitorjs.plugins.pushnotifications
for aar in "$t"/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  # AARs que só os testes usam (androidx.test) vão para as classes de teste.
  out=$t/classes
  case $(basename "$aar") in androidx.test*) out=$t/test-classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$d/res" ]; then
    # O aapt 10 não aceita <id name="x"/> nos values.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done

cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A "$t/assets" "${res[@]}" \
  -J "$t/gen" --custom-package com.getcapacitor.android --extra-packages "$pkgs" \
  -F "$t/resources.apk"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=br.com.telrilio.paciente
CONF
