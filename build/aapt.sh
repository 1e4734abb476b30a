#!/bin/bash
# Unpacks the AARs that copy-dependencies left in target/aar, puts their classes into
# target/classes, and makes R and the resource package with Debian's aapt.
set -e
FRAMEWORK_RES="$1"
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES_ARGS=()
for aar in $T/aar/*.aar; do
  dir=$T/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && unzip -qo "$OLDPWD/$aar")
    [ -f "$dir/classes.jar" ] && (cd $T/classes && unzip -qo "$OLDPWD/$dir/classes.jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I "$FRAMEWORK_RES" -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.graphics.drawable:android.support.mediacompat:android.support.v4:android.support.asynclayoutinflater:android.support.customview:android.support.drawerlayout:android.support.loader:android.support.swiperefreshlayout:android.support.cursoradapter:android.support.viewpager:android.support.slidingpanelayout:android.support.coordinatorlayout:android.support.interpolator:android.support.localbroadcastmanager:android.support.print:android.support.documentfile:android.support.graphics.drawable.animated:android.support.v7.viewpager:android.support.collection:android.arch.lifecycle:androidx.test
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.mivorio.dev677517.app697167
PROPS
