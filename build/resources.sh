#!/usr/bin/env bash
# Does for Maven what Gradle's Android plugin would: fetches Capacitor's Android library (source, from
# npm), puts the classes of every AAR on the class path (test-only AARs on the test class path), and
# links the app's, Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_,
# generating the libraries' R classes. Robolectric reads that apk through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
cap_version=$1
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -d "$t/capacitor/package" ]; then
  mkdir -p "$t/capacitor"
  (cd "$t/capacitor" && npm pack --silent "@capacitor/android@$cap_version" >/dev/null && tar xzf "capacitor-android-$cap_version.tgz")
fi
cap=$t/capacitor/package/capacitor/src/main

res=()
packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  case $(basename "$d") in
    androidx.test.*|androidx.car.app.app-testing) classes=$t/test-classes ;;
    *) classes=$t/classes ;;
  esac
  mkdir -p "$classes"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the <id name="x"/> shorthand of newer AARs.
    { grep -rl '<id ' "$d/res" || true; } | xargs -r sed -i -E 's#<id ([^>]*)/>#<item type="id" \1/>#g'
    res+=(-S "$d/res")
    packages+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done

# android:lStar (API 31) is missing from the framework apk (API 29): a tiny "android" package adds it.
mkdir -p "$t/lstar/res/values"
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
cat > "$t/lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$framework" -F "$t/lstar.apk"

# The framework apk (API 29) has no foregroundServiceType "microphone" (API 30): aapt gets a copy without it.
sed 's/location|microphone/location/' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"

r=$t/generated-sources/r
rm -rf "$r"
mkdir -p "$r"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" -S src/main/res -S "$cap/res" "${res[@]}" \
  -A "$cap/assets" -I "$framework" -I "$t/lstar.apk" -J "$r" --extra-packages "$packages" -F "$t/resources.ap_"
# The committed R classes stay; public.xml keeps their ids.
rm -f "$r/cc/midetor/app/R.java" "$r/androidx/viewpager/R.java"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=cc.midetor.app
PROPS
