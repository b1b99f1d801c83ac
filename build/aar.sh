#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar on the class paths (main ones into target/classes,
# test-only ones into target/test-classes), fixes their resources for Debian's aapt, and compiles them
# with the app's into target/resources.ap_ for Robolectric, with the libraries' R classes.
set -euo pipefail
T=target X=target/aar-x
rm -rf "$X" target/r && mkdir -p "$X" target/r target/assets target/classes target/test-classes/com/android/tools
res=() pkgs=()
for scope in main test; do
  out=target/classes; [ $scope = test ] && out=target/test-classes
  for a in $T/aar/$scope/*.aar; do
    d=$X/$(basename "$a" .aar)
    [ -d "$d" ] && continue
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # Exit 11: the jar holds nothing past the excluded files.
      [ -f "$j" ] && { unzip -qqo "$j" -d $out -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' '*module-info.class' 2>/dev/null || [ $? = 11 ]; }
    done
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$d/res" ]; then
      # API 31's lStar is unknown to that framework-res; aapt2's <id name=""/> is unknown to aapt.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e '/<attr name="android:lStar"/d' \
        -e 's/ android:lStar="[^"]*"//g' -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.belbemex.map$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r --extra-packages "$extra" -F $T/resources.ap_
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm target/r/com/belbemex/map/R.java
javac -nowarn -d target/classes $(find target/r -name R.java)
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.belbemex.map
P
