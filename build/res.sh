#!/usr/bin/env bash
# Puts the AARs that Maven copied (target/aar, target/test-aar) on the class path and packages the
# app's, Capacitor's and the AARs' resources and assets with Debian's aapt into target/resources.ap_,
# the apk that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aars $T/gen $T/assets && mkdir -p $T/aars $T/gen $T/assets $T/classes $T/test-classes
S=(-S src/main/res -S $CAP/res) P=com.getcapacitor.android
for a in $T/aar/*.aar $T/test-aar/*.aar; do
  d=$T/aars/$(basename $a .aar) out=$T/classes
  if [[ $a == $T/test-aar/* ]]; then [ -f $T/aar/${a##*/} ] && continue; out=$T/test-classes d+=-test; fi
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out -x 'META-INF/*'; done
  [[ $out == $T/classes && -d $d/res ]] || continue
  # aapt 1 reads neither <id name=".."/> nor android:lStar (framework-res is API 29).
  find $d/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g;
    s#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
  S+=(-S $d/res)
  [ -s $d/R.txt ] && P+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml | head -1)
done
cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${S[@]}" -A $T/assets \
  -F $T/resources.ap_ -J $T/gen --extra-packages $P
rm -rf $T/gen/com/dorsavio # the committed R.java is the app's
mkdir -p $T/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dorsavio.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/classes/com/android/tools/test_config.properties
