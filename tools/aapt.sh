#!/usr/bin/env bash
# Does the Android part of the build that Gradle's Android plugin would do:
# unpacks each AAR's classes into target/classes (test-only AARs into
# target/test-classes), compiles the app's resources with Capacitor's and the
# AARs' as overlays into R classes and a resource apk, and points Robolectric
# at that apk. Run by Maven (pom.xml) in generate-sources.
set -euo pipefail
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/generated-sources/r $t/assets
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for a in $t/aar/*.aar $t/aar-test/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar) out=$t/classes
  [[ $a == $t/aar-test/* ]] && out=$t/test-classes
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d $out
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
# aapt 1 knows neither <id name=.../> nor the API 31 attribute android:lStar.
find $t/aar-x -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs \
  -J $t/generated-sources/r -F $t/app.ap_
# The app's R.java is committed with its ids pinned by res/values/public.xml.
rm $t/generated-sources/r/com/raldeno/app/R.java
echo "android_resource_apk=$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
