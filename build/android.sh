#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpacks each AAR that the build copied to $AARS and puts its classes
# (and those of the plain jars beside them) into $CLASSES, where the compilers and the tests find them.
# Then compiles the app's res/ and the AARs' res/ with Debian's aapt into one resource package, writes R for the
# app, its shared namespace and every library package, and the test_config.properties that Robolectric reads.
# Env: AARS (the AARs, each unpacked into a folder of its name), CLASSES (target/classes), OUT (target/), R_SRC (where R.java goes), FRAMEWORK_RES.
set -euo pipefail
cd "$(dirname "$0")/.."
# Rewrites, in place, what Debian's aapt rejects in newer AARs' res/: folders for API 30+, <id> tags, percent <dimen>s,
# forward @id references in layouts, <macro>s (substituted where
# used), a format on an android: attribute, and android:lStar (androidx.core 1.7+), whose R fields are aliased
# below. Idempotent.
fix_res() {
  python3 - "$1" <<'PY'
import pathlib, re, shutil, sys
for d in pathlib.Path(sys.argv[1]).iterdir():  # folders for API 30+ name framework resources it lacks
    v = re.search(r'-v(\d+)$', d.name)
    if v and int(v.group(1)) >= 30:
        shutil.rmtree(d)
files = list(pathlib.Path(sys.argv[1]).rglob('*.xml'))
macros = {}
for f in files:
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text('utf-8')):
        macros[name] = value
for f in files:
    t = o = f.read_text('utf-8')
    t = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', '', t)
    t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
    t = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
    t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
    if f.parent.name.startswith('layout'):  # forward references to ids
        t = re.sub(r'="@id/', '="@+id/', t)
    t = re.sub(r' ?android:lStar="[^"]*"', '', t)
    t = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', t)
    if t != o:
        f.write_text(t, 'utf-8')
PY
}
mkdir -p "$CLASSES"
for aar in "$AARS"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir" && touch "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" '*.class' 'META-INF/*.kotlin_module' -d "$CLASSES" -x 'META-INF/versions/*' || true
    done
  fi
done
for jar in "$AARS"/*.jar; do
  [ "$jar" -nt "$CLASSES/.$(basename "$jar")" ] || continue
  unzip -qo "$jar" '*.class' -d "$CLASSES" -x 'META-INF/versions/*' && touch "$CLASSES/.$(basename "$jar")"
done
app_packages=com.altaza.ghostracer.shared
res_dirs=(-S src/main/res)
packages=()
for aar in "$AARS"/*/; do
  [ -f "$aar/AndroidManifest.xml" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  if [ -d "$aar/res" ]; then
    # This aapt knows API 29's resources only: mend what newer AARs write (see fix_res above).
    fix_res "$aar/res"
    res_dirs+=(-S "$aar/res")
  fi
done
extra=$(printf '%s:' "$app_packages" "${packages[@]}")
rm -rf "$R_SRC" && mkdir -p "$R_SRC"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_dirs[@]}" "${assets[@]}" -I "$FRAMEWORK_RES" \
  --extra-packages "${extra%:}" -J "$R_SRC" -F "$OUT/resources.ap_"
# androidx.core reads <styleable>_android_lStar: give each the index of its <styleable>_lStar.
find "$R_SRC" -name R.java -print0 | xargs -0 sed -i -E \
  's/^( *)public static (final )?int (\w+)_lStar *= *(\w+);/&\n\1public static \2int \3_android_lStar=\4;/'
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.altaza.ghostracer
PROPS
