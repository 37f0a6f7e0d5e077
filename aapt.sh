# Unpacks the aars named in $1 (a path list) into target/classes, and makes R and the resource apk with Debian's aapt.
set -e
t=target; mkdir -p $t/classes/com/android/tools $t/r $t/aar
res=; pk=
for a in ${1//:/ }; do
  d=$t/aar/$(basename $a .aar); rm -rf $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
  [ ! -d $d/res ] || { res="$res -S $d/res"; pk="$pk:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -d'"' -f2)"; }
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res --extra-packages ${pk#:} \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.evrevia.hytapp.honsoapp\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$t/app.ap_ > $t/classes/com/android/tools/test_config.properties
