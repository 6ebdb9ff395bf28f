#!/usr/bin/env bash
# Android resource pipeline for a Maven build (run in generate-sources, after
# maven-dependency-plugin copied every AAR to target/aars):
#   1. unpack each AAR, patch its values XML for aapt v1, collect res dirs + packages
#   2. extract classes.jar / libs/*.jar into target/classes (javac + surefire see them)
#   3. merge the app manifest with all AAR manifests (official manifest-merger, CP in $MERGER_CP)
#   4. aapt v1: app R.java + target/resources.ap_ (for Robolectric) + R.txt; then one small
#      R.java per AAR package from its own R.txt with the final ids
set -euo pipefail
cd "${1:-.}"
T=${T:-target}
APP_PKG=com.galtatra
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/r" "$T/merged" "$T/rtxt"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/merged"

res_args=(-S src/main/res)
pkgs=()
lib_manifests=()
shopt -s nullglob
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="\(.*\)"/\1/')
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then
    if [ -f "$d/R.txt" ]; then   # library R class = only the library's own symbols (as AGP does)
      mkdir -p "$T/rtxt/lib"; cat "$d/R.txt" >> "$T/rtxt/lib/$pkg"
    elif [ -d "$d/res" ]; then pkgs+=("$pkg"); fi   # no R.txt: let aapt write a full R for it
  fi
  lib_manifests+=("$d/AndroidManifest.xml")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 vs AAPT2-era AARs:
    #  - <attr name="android:x" format="..."/> inside <declare-styleable> -> "already defined": drop format
    #  - <id name="x"/> shorthand is unknown -> <item type="id" name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do unzip -q -o "$j" -d "$T/classes"; done
done
rm -f "$T/classes/META-INF/MANIFEST.MF"

manifest=src/main/AndroidManifest.xml
if [ -n "${MERGER_CP:-}" ] && [ ${#lib_manifests[@]} -gt 0 ]; then
  libs=$(IFS=:; echo "${lib_manifests[*]}")
  java -cp "$MERGER_CP" com.android.manifmerger.Merger --main "$manifest" --libs "$libs" \
    --property PACKAGE=$APP_PKG --out "$T/merged/AndroidManifest.xml" --log WARNING
  manifest="$T/merged/AndroidManifest.xml"
else
  cp "$manifest" "$T/merged/AndroidManifest.xml"
fi

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  ${extra:+--extra-packages "$extra"} \
  -M "$manifest" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --output-text-symbols "$T/rtxt"

# R.java per library package: its R.txt symbols with the final ids from the app's R.txt
for f in "$T"/rtxt/lib/*; do
  [ -s "$f" ] || continue
  lpkg=$(basename "$f"); out="$T/generated-sources/r/${lpkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$lpkg" '
    FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); id[$1 " " $2 " " $3] = v; next }
    { k = $1 " " $2 " " $3; if (seen[k]++) next
      # symbol of an older transitive version that is gone now: keep the field (0), avoid NoSuchFieldError
      v = (k in id) ? id[k] : ($1 == "int[]" ? "{ }" : "0")
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " v ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$T/rtxt/R.txt" "$f" > "$out"
done
echo "build-res: $(ls "$T"/aars/*.aar | wc -l) AARs, $(ls "$T"/rtxt/lib | wc -l) library R classes from R.txt, ${#pkgs[@]} full (no R.txt), manifest=$manifest"
