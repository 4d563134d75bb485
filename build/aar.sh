#!/bin/bash
# Puts the unpacked AARs' classes on the class path (target/classes), generates R for the app and
# every library with resources through Debian's aapt, and packs the resources Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=() PKGS=()
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename $f .aar)
  [ -d $d ] || { mkdir -p $d && unzip -qo $f -d $d; }
done
for d in $T/aar/*/; do
  d=${d%/}
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
  # the old support libraries' res clash with androidx's; nothing here inflates their views
  case $d in */com.android.support.*|*/android.arch.*) continue;; esac
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    # aapt 1 rejects <id name="x"/> in values
    grep -rl '<id name=' $d/res 2>/dev/null | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    RES+=(-S $d/res)
    PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  "${ASSETS[@]}" --auto-add-overlay --extra-packages "$EXTRA" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=ru.tecel.fancontrol
PROPS
