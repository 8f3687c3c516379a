#!/usr/bin/env bash
# Android resources and AAR classes for a Maven build, with Debian's aapt (v1).
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR to target/aar/main (compile+runtime scope) and target/aar/test (test scope).
#
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes (main AARs)
#     or target/test-classes (test AARs), so they are on Maven's compile and test class paths;
#  2. copies each main AAR's res/ and rewrites aapt2-only syntax (<id name="x"/>) for aapt v1;
#  3. builds a one-attribute "android" package that adds android:lStar (API 31, id 0x01010647),
#     which Debian's framework-res.apk (API 29) lacks but androidx.core's values name;
#  4. links the app's res (first, it wins) with every AAR's res into target/roundead.ap_,
#     writes R.java for every library package whose R.txt is not empty, and R.txt of the table;
#  5. fails unless every id in the hand-written src/main/java/<pkg>/R.java is the compiled one;
#  6. keeps the library R.java files (target/generated-sources/aapt); the app's is dropped.
set -euo pipefail

BASE=${1:-$(pwd)}
T=$BASE/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

# 1. unpack AARs, put their classes on the class paths
rm -rf "$T/aar/x" "$T/aar-res" "$T/aapt" "$T/generated-sources/aapt"
mkdir -p "$T/aar/x" "$T/aar-res" "$T/aapt/gen" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"
LIB_PKGS=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar/x/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    [ "$scope" = main ] || continue
    # 2. library resources
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      cp -r "$dir/res" "$T/aar-res/$name"
      find "$T/aar-res/$name" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    fi
    if [ -s "$dir/R.txt" ]; then
      LIB_PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# 3. android:lStar for aapt (Robolectric's own framework resources have the real one)
mkdir -p "$T/aapt/lstar/res/values"
cat > "$T/aapt/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$T/aapt/lstar/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$T/aapt/lstar/AndroidManifest.xml" -S "$T/aapt/lstar/res" -F "$T/aapt/lstar.apk"

# 4. link
RES_ARGS=(-S "$APP_RES")
for d in "$T/aar-res"/*; do [ -d "$d" ] && RES_ARGS+=(-S "$d"); done
EXTRA=$(IFS=:; echo "${LIB_PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES_ARGS[@]}" \
  -I "$FW" -I "$T/aapt/lstar.apk" \
  --extra-packages "$EXTRA" \
  -J "$T/aapt/gen" --output-text-symbols "$T/aapt" \
  -F "$T/roundead.ap_" 2>&1 | { grep -v -E 'ResourceType W .*(entry count inconsistent|0x01010647)' || true; }
[ -f "$T/roundead.ap_" ] || { echo "aapt failed" >&2; exit 1; }

# 5. the hand-written R.java must agree with the table
HAND=$BASE/src/main/java/${APP_PKG//.//}/R.java
awk -v rtxt="$T/aapt/R.txt" '
  BEGIN { while ((getline l < rtxt) > 0) { split(l, f, " "); if (f[1] == "int") id[f[2] " " f[3]] = f[4] } }
  /class [a-z_]+/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
  /int [A-Za-z0-9_]+ *= *[0-9]+/ {
    match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART + 4, RLENGTH - 4)
    match($0, /= *[0-9]+/); v = substr($0, RSTART + 1, RLENGTH - 1) + 0
    n++; k = type " " name
    if (!(k in id)) { print "R.java: " k " is not in the resource table" > "/dev/stderr"; bad++ }
    else if (sprintf("0x%08x", v) != id[k]) { printf "R.java: %s = 0x%08x, table has %s\n", k, v, id[k] > "/dev/stderr"; bad++ }
  }
  END { if (bad) exit 1; printf "hand-written R.java: %d ids match the table\n", n }' "$HAND"

# 6. library R classes
( cd "$T/aapt/gen" && find . -name R.java ! -path "./${APP_PKG//.//}/R.java" -exec cp --parents {} "$T/generated-sources/aapt/" \; )
echo "aapt: $T/roundead.ap_, R classes for ${#LIB_PKGS[@]} library packages: $EXTRA"
