#!/bin/bash
# Junta as classes e os recursos das bibliotecas AAR e gera os R das bibliotecas.
set -e
T=target
for f in $T/aar/*.aar $T/aar-test/*.aar; do
  d=${f%.aar}; [ -f "$f" ] || continue
  case $f in $T/aar-test/*) [ -f "$T/aar/${f##*/}" ] && { rm -f "$f"; continue; } ;; esac
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  # aapt 1 reads <id name=""/> only as <item type="id" name=""/>
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e "/<attr name=\"android:lStar\"/d" -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
done
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for j in $T/aar/*/classes.jar $T/aar/*/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes || true; done
for j in $T/aar-test/*/classes.jar $T/aar-test/*/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/test-classes || true; done
res=(-S src/main/res); pkgs=()
for d in $T/aar/*/ $T/aar-test/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ao.bofil.rotaescolar
P
# the app package keeps its own R.java from src/main/java: drop the copy that aapt writes for it
rm -f $T/generated-sources/r/ao/bofil/rotaescolar/R.java
