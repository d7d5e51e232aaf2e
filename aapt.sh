#!/bin/bash
# Run by Maven (antrun, generate-sources): puts the AARs' classes on the class path, makes R and the
# resource package with aapt, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools src/main/assets
RES=""; PKGS=""
for a in $T/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d; mkdir -p $d; (cd $d && unzip -q -o ../$(basename $a))
  case $(basename $d) in *monitor*|*espresso*) out=$T/test-classes;; *) out=$T/classes;; esac
  mkdir -p $out; (cd $out && unzip -q -o ../../$d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $RES \
  --extra-packages ${PKGS#:} -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_custom_package=com.mivorio.dev920356.app1061173\n' "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
