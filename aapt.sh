#!/bin/sh
# Run by Maven in generate-sources, after maven-dependency-plugin copied the AARs to target/aar (compile+runtime) and target/aar-test.
# 1) AAR classes onto the class paths (Maven never puts an .aar there): unzip them into target/classes, target/test-classes.
# 2) R.java for the app and each library package + target/resources.ap_ (binary resources for Robolectric), with aapt 1.
set -eu
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES="" PKGS=""
for a in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  case "$a" in "$T"/aar-test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j"); done
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then
    # aapt 1 lacks 3 things newer AGP/aapt2 emit: the <id name=".."/> shorthand, re-declared formats of android: attrs,
    # and @id/ references to ids declared further down a layout. Rewrite them to the equivalent older forms.
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#"@id/#"@+id/#g' {} +
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${PKGS#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
