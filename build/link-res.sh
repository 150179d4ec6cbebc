#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AARs that copy-dependencies put
# in target/aars (classes into target/classes, test AARs into target/test-classes), links
# src/main/res with their res through Debian's aapt against the API 29 framework, pins the app's
# resources to the ids of the committed R.java, writes the libraries' R classes and tells
# Robolectric where the resources apk and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res-app" "$T/android-extra" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"

libres=() pkgs=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar) d="$T/aar/$(basename "$a" .aar)"
  unzip -q -o "$a" -d "$d"
  dest="$T/classes"; case $n in androidx.test.*) dest="$T/test-classes";; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [ "$dest" = "$T/classes" ]; then
    # aapt v10 rejects a few newer constructs; these rewrites are equivalent.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' \
      -e 's#<dimen name="([^"]+)">([0-9.]+)%</dimen>#<item type="fraction" name="\1">\2%</item>#g' {} +
    find "$d/res" \( -path '*/layout*/*.xml' -o -path '*/xml*/*.xml' \) -exec sed -i 's#"@id/#"@+id/#g' {} +
    libres+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# Attributes newer than API 29 that library resources name, at their real ids (android-all's
# android.R.attr), in a tiny package named android linked beside the framework.
mkdir -p "$T/android-extra/res/values"
cat > "$T/android-extra/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$T/android-extra/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="windowSplashScreenBackground" format="color"/>
  <attr name="windowSplashScreenAnimatedIcon" format="reference"/>
  <attr name="windowSplashScreenAnimationDuration" format="integer"/>
  <attr name="windowSplashScreenIconBackgroundColor" format="color"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="windowSplashScreenBackground" id="0x0101062C"/>
  <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062D"/>
  <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062E"/>
  <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
</resources>
XML
aapt package -f -x -M "$T/android-extra/AndroidManifest.xml" -S "$T/android-extra/res" -F "$T/android-extra/android-extra.apk"

# The app's res, with public.xml and ids.xml made from R.java so each resource keeps its id.
cp -r src/main/res "$T/res-app"
python3 build/public-xml.py src/main/java/com/demo/demonews/R.java "$T/res-app"

IFS=:; extra="${pkgs[*]}"; unset IFS
aapt package -f -M src/main/AndroidManifest.xml -S "$T/res-app" "${libres[@]}" \
  -I "$FW" -I "$T/android-extra/android-extra.apk" --auto-add-overlay \
  --extra-packages "$extra" -m -J "$T/generated-sources/r" -F "$T/resources.ap_" 2>&1 |
  { grep -v 'ResourceType W\|^warning: Package not found' >&2 || true; }
[ "${PIPESTATUS[0]}" -eq 0 ]
# The app's own R is the committed one.
rm -f "$T/generated-sources/r/com/demo/demonews/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.demo.demonews
PROPS
