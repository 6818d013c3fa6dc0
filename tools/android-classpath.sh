#!/bin/sh
# Maven puts no AAR on a class path: this fetches tools/aars.txt (group:artifact:version[:type]),
# unpacks each AAR's classes into target/classes, and makes res.apk with every R class in one aapt run.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target/aar
mkdir -p "$T" target/classes target/gen target/test-classes/com/android/tools
if [ ! -f "$T/done" ]; then
  deps=""
  for a in $(cat tools/aars.txt); do
    g=${a%%:*}; r=${a#*:}; n=${r%%:*}; r=${r#*:}; v=${r%%:*}; t=aar; [ "$r" != "$v" ] && t=${r#*:}
    deps="$deps<dependency><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>aars</groupId><artifactId>aars</artifactId><version>1</version><dependencies>$deps</dependencies></project>" > "$T/pom.xml"
  mvn -q -f "$T/pom.xml" dependency:copy-dependencies -DoutputDirectory="$T/lib"
  for f in "$T"/lib/*; do
    case "$f" in
      *.aar) d="$T/x/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
        [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' {} + ;;
      *.jar) unzip -qo "$f" -d target/classes ;;
    esac
  done
  touch "$T/done"
fi
S=""; P=""
for d in "$T"/x/*; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && P="$P:$p"
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $S -F target/res.apk -m -J target/gen --custom-package aapt.generated --extra-packages "${P#:}"
javac -nowarn -d target/classes $(find target/gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.valletra.app\n' \
  "$PWD/target/res.apk" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
