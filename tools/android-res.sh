#!/usr/bin/env bash
# Android resources for a Maven build, with Debian's aapt2 (Android 10) and framework-res.apk (API 29).
#
# usage: android-res.sh BASEDIR TARGETDIR APP_PACKAGE FRAMEWORK_RES_APK ANDROID_ALL_JAR
# (min and target SDK come from the manifest's <uses-sdk>)
#
#  1. unzips target/aar/{main,test}/*.aar (copied there by maven-dependency-plugin); classes.jar and
#     libs/*.jar go into target/classes (main) or target/test-classes (test-only AARs); expands the
#     <macro> resources (material >= 1.7) that this aapt2 does not know
#  2. builds target/android/android-ext.apk: a package "android" (id 0x01) holding the public framework
#     resources newer than API 29 (android:attr/lStar, ...), with their real ids read from android-all's
#     android.R; aapt2 links against framework-res.apk AND this apk
#  3. aapt2 compile of every AAR's res/ and src/main/res, aapt2 link (libraries then app as -R overlays)
#     -> target/android/resources.apk and the app's R.java; then one R.java per library package with an
#     R.txt, holding the symbols of that R.txt with the app table's values (what AGP does)
#  4. R clash: a hand-written top-level class src/main/java/<pkg>/R$<type>.java replaces the nested
#     class <type> of the generated <pkg>/R.java (which is removed from it); its int values are
#     pinned with --stable-ids and checked against the linked table
#  5. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1 T=$2 PKG=$3 FW=$4 ALL=$5
AAPT2=${AAPT2:-aapt2}
W=$T/android
GEN=$T/generated-sources/r
rm -rf "$W" "$GEN"
mkdir -p "$W/aar" "$W/flat" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

log() { echo "[android-res] $*"; }

# ---------------------------------------------------------------- 1. AARs
unzip_classes() { # aar-dir dest
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    # exit code 11 = an -x pattern matched nothing
    unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' >/dev/null 2>&1 || [ $? -eq 11 ]
  done
}
LIBS=()
for f in "$T"/aar/main/*.aar; do
  n=$(basename "$f" .aar); d="$W/aar/$n"
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  unzip_classes "$d" "$T/classes"
  LIBS+=("$n")
done
for f in "$T"/aar/test/*.aar; do
  n=$(basename "$f" .aar)
  [ -e "$T/aar/main/$n.aar" ] && continue
  d="$W/aar/test-$n"; mkdir -p "$d" && unzip -qo "$f" -d "$d"
  unzip_classes "$d" "$T/test-classes"
done
log "${#LIBS[@]} main AARs unpacked"

# aapt2 2.19 predates <macro> (aapt2 of Android 12; material >= 1.7 uses them): expand @macro/NAME
# textually with the macro's value and drop the <macro> definitions (all are one-line ?attr/... values)
mfiles=$(grep -rlE '<macro name=' "$W"/aar/*/res --include='*.xml' || true)
if [ -n "$mfiles" ]; then
  # shellcheck disable=SC2086
  grep -hoE '<macro name="[^"]+">[^<]*</macro>' $mfiles |
    sed -E 's|<macro name="([^"]+)">([^<]*)</macro>|\1\t\2|' > "$W/macros.tsv"
  grep -rlF '@macro/' "$W"/aar/*/res --include='*.xml' | MACROS="$W/macros.tsv" xargs -r perl -i -pe '
    BEGIN { open(M, "<", $ENV{MACROS}) or die; while (<M>) { chomp; my ($k, $v) = split /\t/, $_, 2; $m{$k} = $v } }
    s{\@macro/([A-Za-z0-9_.]+)}{ exists $m{$1} ? $m{$1} : die "unknown macro $1 in $ARGV\n" }ge'
  # shellcheck disable=SC2086
  perl -i -ne 'print unless m{^\s*<macro name=.*</macro>\s*$}' $mfiles
  log "expanded $(wc -l < "$W/macros.tsv") <macro> resources"
fi

# ---------------------------------------------------------------- 2. android-ext.apk
# public framework symbols of android-all (API 35) that framework-res.apk (API 29) lacks, with their real ids
"$AAPT2" dump resources "$FW" 2>/dev/null | awk '$1=="resource" && $2 ~ /^0x01/ {print $3}' > "$W/fw29.txt"
mkdir -p "$W/ext/res/values"
javap -cp "$ALL" -constants 'android.R$attr' 'android.R$color' 'android.R$dimen' 'android.R$style' 'android.R$string' \
    'android.R$drawable' 'android.R$integer' 'android.R$bool' 'android.R$id' 'android.R$array' |
  awk -v fw="$W/fw29.txt" '
    BEGIN { while ((getline l < fw) > 0) have[l] = 1; print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
    /^public final class android\.R\$/ { t = $4; sub(/^android\.R\$/, "", t); next }
    $1 == "public" && $2 == "static" && $3 == "final" && $4 == "int" && $6 == "=" {
      name = $5; id = $7; sub(/;$/, "", id)
      rname = name; if (t == "style") gsub(/_/, ".", rname)
      if ((t "/" rname) in have) next
      if (t == "attr") v = "<attr name=\"" rname "\"/>"
      else if (t == "color") v = "<color name=\"" rname "\">#00000000</color>"
      else if (t == "dimen") v = "<dimen name=\"" rname "\">0dp</dimen>"
      else if (t == "style") v = "<style name=\"" rname "\"/>"
      else if (t == "string") v = "<string name=\"" rname "\"></string>"
      else if (t == "drawable") v = "<drawable name=\"" rname "\">#00000000</drawable>"
      else if (t == "integer") v = "<integer name=\"" rname "\">0</integer>"
      else if (t == "bool") v = "<bool name=\"" rname "\">false</bool>"
      else if (t == "id") v = "<item type=\"id\" name=\"" rname "\"/>"
      else if (t == "array") v = "<array name=\"" rname "\"/>"
      printf "  %s\n  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", v, t, rname, id
    }
    END { print "</resources>" }' > "$W/ext/res/values/public.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/ext/AndroidManifest.xml"
"$AAPT2" compile --dir "$W/ext/res" -o "$W/ext/res.zip"
"$AAPT2" link -x --manifest "$W/ext/AndroidManifest.xml" "$W/ext/res.zip" -o "$W/android-ext.apk"
log "android-ext.apk: $(grep -c '<public' "$W/ext/res/values/public.xml") framework symbols newer than API 29"

# ---------------------------------------------------------------- 3. compile + link
OVERLAYS=()
PKGS=()
for n in "${LIBS[@]}"; do
  d="$W/aar/$n"
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    "$AAPT2" compile --dir "$d/res" -o "$W/flat/$n.zip"
    OVERLAYS+=(-R "$W/flat/$n.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && PKGS+=("$p=$d/R.txt")
  fi
done
if [ -d "$BASE/src/main/res" ]; then
  "$AAPT2" compile --dir "$BASE/src/main/res" -o "$W/flat/app.zip"
  OVERLAYS+=(-R "$W/flat/app.zip")
fi

# hand-written R$<type> classes -> stable ids
STABLE=()
: > "$W/stable-ids.txt"
: > "$W/handwritten.txt"
while IFS= read -r -d '' f; do
  rel=${f#"$BASE/src/main/java/"}
  dir=$(dirname "$rel"); type=$(basename "$rel" .java); type=${type#R\$}
  echo "${dir//\//.} $type $f" >> "$W/handwritten.txt"
  [ "$type" = styleable ] && continue
  sed -n 's/^ *public static final int \([A-Za-z0-9_]*\) *= *\(0x[0-9a-fA-F]*\|[0-9]*\);.*/\1 \2/p' "$f" |
    while read -r name val; do printf '%s:%s/%s = 0x%08x\n' "$PKG" "$type" "$name" "$((val))"; done >> "$W/stable-ids.txt"
done < <(find "$BASE/src/main/java" -name 'R$*.java' -print0)
sort -u -o "$W/stable-ids.txt" "$W/stable-ids.txt"
[ -s "$W/stable-ids.txt" ] && STABLE=(--stable-ids "$W/stable-ids.txt")

# this aapt2 knows no foreground service type newer than API 29 (specialUse is 34): the apk's copy of the
# manifest leaves the types out; Robolectric reads src/main/AndroidManifest.xml itself
sed 's/ android:foregroundServiceType="[^"]*"//' "$BASE/src/main/AndroidManifest.xml" > "$W/AndroidManifest.xml"
"$AAPT2" link -I "$FW" -I "$W/android-ext.apk" \
  --manifest "$W/AndroidManifest.xml" \
  --auto-add-overlay "${OVERLAYS[@]}" \
  --java "$GEN" "${STABLE[@]}" \
  --output-text-symbols "$W/R.txt" --emit-ids "$W/ids.txt" \
  -o "$W/resources.apk"
log "linked $W/resources.apk"

# library R classes, as the Android Gradle plugin makes them: the symbols of the library's R.txt with
# the values of the app's table (not aapt2 --extra-packages, which copies the whole app R into every
# package: 35 x 43k lines here). Types with a hand-written top-level R$<type> class are left out.
for p in $(printf '%s\n' "${PKGS[@]}" | sed 's/=.*//' | sort -u); do
  out="$GEN/${p//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  # every AAR of this package (rarely more than one)
  rtxts=$(printf '%s\n' "${PKGS[@]}" | awk -F= -v p="$p" '$1==p {print $2}')
  skip=$(awk -v p="$p" '$1==p {printf "%s ", $2}' "$W/handwritten.txt")
  awk -v pkg="$p" -v skip=" $skip" '
    FNR == NR { k = $2 " " $3; app[k] = $0; next }
    {
      k = $2 " " $3
      if (index(skip, " " $2 " ")) next
      if (!(k in app)) { missing++; next }
      if (!($2 in seen)) { seen[$2] = 1; types[++nt] = $2 }
      split(app[k], f, " ")
      val = app[k]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", val)
      if (f[1] == "int[]") { gsub(/^\{ */, "{ ", val); body[$2] = body[$2] "    public static final int[] " $3 " = " val ";\n" }
      else body[$2] = body[$2] "    public static final int " $3 " = " val ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {\n  private R() {}"
      for (i = 1; i <= nt; i++) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", types[i], types[i], body[types[i]]
      print "}"
      if (missing) printf "[android-res] %s: %d R.txt symbols not in the app table (skipped)\n", pkg, missing > "/dev/stderr"
    }' "$W/R.txt" <(cat $rtxts | sort -u) > "$out"
done
log "library R classes: $(find "$GEN" -name R.java | wc -l) packages"

# ---------------------------------------------------------------- 4. R clash
while read -r p type f; do
  r="$GEN/${p//.//}/R.java"
  [ -f "$r" ] || continue
  grep -q "^  public static final class $type {" "$r" || { log "R clash: $p.R has no nested $type (hand-written $p.R\$$type is used)"; continue; }
  awk -v t="$type" '
    $0 ~ "^  public static final class " t " \\{" { skip=1; next }
    skip && $0 ~ /^  \}/ { skip=0; next }
    !skip' "$r" > "$r.tmp" && mv "$r.tmp" "$r"
  log "R clash: $p.R.$type removed from generated R; hand-written $p.R\$$type is used"
done < "$W/handwritten.txt"
# check that the pinned values are what aapt2 assigned
# (R.txt is the real table; --emit-ids also echoes pinned names that are not resources.) aapt2 2.19
# does not notice two types pinned to one type id and then gives two resources one id: check that too.
awk -v pkg="$PKG" '
  FNR == NR { if ($2 != "styleable") { got[pkg ":" $2 "/" $3] = $4; if (($4 in seen) && !dup) { printf "[android-res] DUPLICATE id %s: %s and %s/%s\n", $4, seen[$4], $2, $3; bad = 1; dup = 1 } seen[$4] = $2 "/" $3 }; next }
  !($1 in got) { printf "[android-res] note: %s (pinned %s) is not a resource of this build\n", $1, $3; next }
  got[$1] != $3 { printf "[android-res] MISMATCH: %s pinned %s, aapt2 gave %s\n", $1, $3, got[$1]; bad = 1 }
  END { exit bad }' "$W/R.txt" "$W/stable-ids.txt" ||
  { echo "[android-res] hand-written R values disagree with the resource table" >&2; exit 1; }

# ---------------------------------------------------------------- 5. Robolectric
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$W/resources.apk
android_custom_package=$PKG
EOF
log "wrote test_config.properties"
