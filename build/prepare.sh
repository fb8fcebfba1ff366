#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path, writes their R classes
# and packages the app's resources with Debian's aapt into target/app.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=$(tr ':' ' ' < target/aars.txt)
mkdir -p target/classes target/aar
for aar in $aars; do
  stamp=target/aar/$(basename "$aar").done
  [ -f "$stamp" ] && continue
  if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
    unzip -p "$aar" classes.jar > target/aar/classes.jar
    (cd target/classes && unzip -qo ../aar/classes.jar -x 'META-INF/*')
  fi
  touch "$stamp"
done
rm -rf target/generated-sources/library-r
java build/LibraryR.java target/generated-sources/library-r src/main/java $aars
mkdir -p src/main/assets
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_
