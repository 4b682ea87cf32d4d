#!/usr/bin/env bash
# Run by Maven (maven-antrun-plugin, phase generate-sources) right after maven-dependency-plugin copied the
# AAR dependencies to target/aar/{main,test}/*.aar. Needs: apt-get install -y aapt android-framework-res unzip
#  1. unpacks each AAR to target/aar-unpacked/{main,test}/<artifactId>-<version>/ and its classes.jar (+ libs/*.jar)
#     into target/classes (main) or target/test-classes (test): kotlinc, javac and surefire then see them with no
#     class-path configuration (Maven itself never puts an AAR on a class path);
#  2. compiles src/main/res + every AAR's res/ with Debian's aapt (v1) into target/aapt/resources.ap_ and writes
#     R.java for every library package into target/generated-sources/aapt (the app's own R.java is committed;
#     res/values/public.xml pins its ids and this script fails if aapt's table disagrees with it);
#  3. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
set -euo pipefail
BASE="$(cd "$(dirname "$0")/.." && pwd)"
T="$BASE/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
MANIFEST="$BASE/src/main/AndroidManifest.xml"
APP_PKG="$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)"

# ---- 1. AARs ---------------------------------------------------------------------------------------------
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for kind in main test; do
  case $kind in main) CLASSES="$T/classes" ;; test) CLASSES="$T/test-classes" ;; esac
  OUT="$T/aar-unpacked/$kind"
  mkdir -p "$CLASSES" "$OUT"
  current=()
  for aar in "$T"/aar/$kind/*.aar; do
    [ -f "$aar" ] || continue
    name="$(basename "$aar" .aar)"; d="$OUT/$name"; current+=("$name")
    if [ ! -f "$d/.unpacked" ]; then          # names carry the version: a bumped dependency gets a new directory
      rm -rf "$d"; mkdir -p "$d"
      unzip -qqo "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" || [ $? -eq 11 ]  # 11: a name absent
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && { unzip -qqo "$j" -d "$CLASSES" -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; }
      done
      # aapt v1 predates the <id name="x"/> shorthand of aapt2-built AARs
      [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      touch "$d/.unpacked"
    fi
  done
  rm -f "$T"/aar/$kind/*.aar                  # next build copies exactly the then-current set again
  for d in "$OUT"/*/; do                      # forget AARs that are no longer dependencies
    d="${d%/}"; [ -d "$d" ] || continue
    printf '%s\n' "${current[@]}" | grep -qxF "$(basename "$d")" || rm -rf "$d"
  done
  for name in "${current[@]}"; do
    d="$OUT/$name"
    [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
    # the library has an R class if R.txt is not empty; its package is the one in its manifest
    [ -s "$d/R.txt" ] && PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  done
done
EXTRA="$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)"

# ---- 2. aapt ---------------------------------------------------------------------------------------------
GEN="$T/generated-sources/aapt"
STUB="$T/aapt/android-stub"
rm -rf "$GEN" "$T/aapt"; mkdir -p "$GEN" "$STUB/res/values"
# Debian's framework-res.apk is API 29; androidx.core declares android:lStar (API 31) in a styleable. A second
# "android" package (id 0x01) holding just that attr, with its id in android-all 35, is passed as a 2nd -I.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
cat > "$STUB/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$T/aapt/android-stub.apk"

# Manifest for the test resource apk: the app's, plus the <application> children of the TEST AARs
# (ui-test-manifest's androidx.activity.ComponentActivity for createComposeRule(), androidx.test.core's activities).
# Main AARs' components (androidx.startup InitializationProvider...) are deliberately not merged.
for m in "$T"/aar-unpacked/test/*/AndroidManifest.xml; do
  [ -f "$m" ] && awk '/<\/application>/ { f = 0 } f { print } /<application[^\/]*>/ { f = 1 }' "$m"
done > "$T/aapt/test-components.xml"
awk -v extra="$T/aapt/test-components.xml" '/<\/application>/ { while ((getline l < extra) > 0) print l } { print }' \
  "$MANIFEST" > "$T/aapt/AndroidManifest.xml"

ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
# -S order matters: the first directory wins; --auto-add-overlay adds the libraries' resources to the app's table.
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" -I "$FRAMEWORK" -I "$T/aapt/android-stub.apk" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -J "$GEN" --extra-packages "$EXTRA" \
  --min-sdk-version 26 --target-sdk-version 34 --version-code 100 --version-name 2.0.0 \
  -F "$T/aapt/resources.ap_" 2> >(grep -v -E 'ResourceType W|^$' >&2)
{ set +x; } 2>/dev/null

# The committed R.java must agree with aapt's table; then drop aapt's copy of it.
APP_R="${APP_PKG//.//}/R.java"
ids() {  # prints "class.field value" for every int constant of an R.java
  awk '{ if (match($0, /class [A-Za-z_0-9]+/)) cls = substr($0, RSTART + 6, RLENGTH - 6) }
       { s = $0; while (match(s, /int [A-Za-z_0-9]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/)) {
           f = substr(s, RSTART + 4, RLENGTH - 4); split(f, p, / *= */)
           v = p[2]; if (v ~ /^0x/) { n = 0; h = tolower(substr(v, 3))
             for (i = 1; i <= length(h); i++) n = n * 16 + index("0123456789abcdef", substr(h, i, 1)) - 1; v = n }
           print cls "." p[1], v + 0; s = substr(s, RSTART + RLENGTH) } }' "$1" | sort
}
MISMATCH="$(join -a1 -e MISSING -o 0,1.2,2.2 <(ids "$BASE/src/main/java/$APP_R") <(ids "$GEN/$APP_R") | awk '$2 != $3')"
if [ -n "$MISMATCH" ]; then
  echo "committed R.java disagrees with aapt (field committed aapt); pin the ids in res/values/public.xml:" >&2
  echo "$MISMATCH" >&2; exit 1
fi
echo "aapt.sh: $(ids "$BASE/src/main/java/$APP_R" | wc -l) committed R ids match aapt's table; $(echo "$EXTRA" | tr ':' '\n' | wc -l) library R classes"
rm -f "$GEN/$APP_R"

# ---- 3. Robolectric test config (read from the test class path) -----------------------------------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/aapt/AndroidManifest.xml
android_resource_apk=$T/aapt/resources.ap_
PROPS
