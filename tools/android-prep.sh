#!/usr/bin/env bash
# The build's Android step (Maven's generate-sources phase): links the sources that are built
# (src/main/java less tools/build-excludes.txt) into target/build-src, puts each AAR's classes on the
# class path (target/classes), and has Debian's aapt make R for the app package and every other R
# package the sources import, from src/main/res and the AARs' resources.
set -euo pipefail
base=${1:?basedir}; cd "$base"
T=target; AARS=$T/aars; GEN=$T/generated-sources/r; OUT=$T/robolectric; SRC=$T/build-src
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)

rm -rf "$SRC"; mkdir -p "$SRC"
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) \
  | grep -vxF -f <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' tools/build-excludes.txt) \
  | while read -r f; do mkdir -p "$SRC/$(dirname "$f")"; ln -s "$base/src/main/java/$f" "$SRC/$f"; done

rm -rf "$GEN" "$OUT" "$AARS"; mkdir -p "$GEN" "$OUT" "$AARS" $T/classes $T/test-classes/com/android/tools
for f in $T/aar-files/*.aar; do
  unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$AARS/$(basename "$f" .aar)" 2>/dev/null || true
done
# aapt 1 does not know two aapt2-era spellings found in AAR values: rewrite them
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e \
  's{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g; s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g'
# aapt 1 wants an id declared (@+id) before a layout refers to it (@id): declare at every use
find "$AARS" -path '*/res/*' -name '*.xml' ! -path '*/res/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
resargs=(-S src/main/res); pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resargs+=(-S "$d/res"); fi
done
# the other R packages that the project's own files import share the app's ids
pkgs+=($(grep -rhoE '^import [a-z][A-Za-z0-9_.]*\.R;?[[:space:]]*$' src/main/java | sed -E 's/^import (.*)\.R;?[[:space:]]*$/\1/' | grep -vxF "$APP_PKG"))
# ... and those they name in full (e.g. com.artifex.mupdfdemo.R.string.save)
pkgs+=($(grep -rhoE '\b[a-z][a-z0-9_]*(\.[a-z][a-z0-9_]*)+\.R\.[a-z]+\.' src/main/java | sed -E 's/\.R\.[a-z]+\.$//' | grep -vxF "$APP_PKG"))
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${resargs[@]}" -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$extra" -F "$OUT/resources.ap_"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$OUT/resources.ap_
android_custom_package=$APP_PKG
P
# the app's server names -> one loopback address per checkout (the stand-in server binds it)
ip=${STUB_IP:-127.0.0.$(( $(printf '%s' "$base" | cksum | cut -d' ' -f1) % 250 + 2 ))}
sed "s/^127\.0\.0\.1 /$ip /" stubs/hosts > $T/stub-hosts
# the stand-in server's certificate (stubs/server), for the names in stubs/hosts; the test JVM trusts it
KS=$T/stub-keystore.p12
# made again when stubs/hosts has changed since
if [ ! -f "$KS" ] || [ stubs/hosts -nt "$KS" ]; then
  rm -f "$KS"
  san=$(awk '!/^#/ && NF>1 {printf "%sdns:%s", (n++ ? "," : ""), $2}' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=courses.example \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$KS" -storepass changeit -keypass changeit >/dev/null 2>&1
fi
