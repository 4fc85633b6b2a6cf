#!/usr/bin/env bash
# Android build step for a plain-JVM Maven build (no Android SDK, no Gradle).
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:build-classpath
# wrote the AAR lists target/android/aar-main.txt (compile+runtime) and aar-all.txt (+test).
#
#  1. unpacks each AAR into target/android/aar/<name>/
#  2. copies its classes.jar (+ libs/*.jar) into target/classes, or target/test-classes for
#     test-only AARs (androidx.test:monitor ...), so javac, kotlinc and surefire all see them
#  3. stages each library's res/ for aapt v1 (rewrites a few aapt2-only constructs) and
#     declares every "@+id/" of the app's res/ up front (aapt v1 has no forward id references)
#  4. runs aapt v1: src/main/res + library res -> R.java for the app package, R.txt and
#     target/android/resources.ap_ (binary resources); then writes each library's R.java with
#     only the symbols of its own R.txt (as the Android Gradle plugin does). ANDROID_FULL_R=1
#     instead asks aapt for full R classes of every library package (--extra-packages):
#     same result at run time, but ~4 s more and ~80 MB of R.java for javac
#  5. writes com/android/tools/test_config.properties into target/test-classes for Robolectric
#
# usage: android-prep.sh BASEDIR BUILDDIR APP_PACKAGE
# env:   AAPT (default aapt), ANDROID_FRAMEWORK_RES (default Debian's API 29 framework-res.apk),
#        ANDROID_FULL_R (default empty)
set -euo pipefail

basedir=$1
builddir=$2
app_package=$3
aapt=${AAPT:-aapt}
framework_res=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

work=$builddir/android
gen=$builddir/generated-sources/aapt
classes=$builddir/classes
test_classes=$builddir/test-classes
manifest=$basedir/src/main/AndroidManifest.xml

die() { echo "android-prep: $*" >&2; exit 1; }
command -v "$aapt" >/dev/null 2>&1 || die "'$aapt' not found: apt-get install -y aapt android-framework-res unzip"
[ -f "$framework_res" ] || die "$framework_res missing: apt-get install -y android-framework-res"
command -v unzip >/dev/null 2>&1 || die "unzip not found: apt-get install -y unzip"
[ -f "$manifest" ] || die "$manifest missing"
[ -f "$work/aar-main.txt" ] && [ -f "$work/aar-all.txt" ] || die "AAR lists missing (maven-dependency-plugin build-classpath)"

mkdir -p "$work/aar" "$work/res" "$classes" "$test_classes"

# build-classpath output: one line, entries separated by ':'
read_list() { tr ':' '\n' < "$1" | sed '/^[[:space:]]*$/d'; }
mapfile -t main_aars < <(read_list "$work/aar-main.txt")
mapfile -t all_aars < <(read_list "$work/aar-all.txt")

# ~/.m2/.../androidx/appcompat/appcompat/1.3.1/appcompat-1.3.1.aar -> appcompat-appcompat-1.3.1
aar_name() {
  local group_last
  group_last=$(basename "$(dirname "$(dirname "$(dirname "$1")")")")
  echo "$group_last-$(basename "$1" .aar)"
}

unpack() { # AAR -> prints its unpacked dir; re-unpacks only when the AAR is newer
  local aar=$1 dir
  dir=$work/aar/$(aar_name "$aar")
  if [ ! -f "$dir.stamp" ] || [ "$aar" -nt "$dir.stamp" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    touch "$dir.stamp"
  fi
  echo "$dir"
}

copy_classes() { # unpacked AAR dir, destination class dir
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"
  done
  return 0
}

stage_res() { # unpacked AAR dir -> prints the staged res dir for aapt v1 (nothing if no res/)
  local dir=$1 dst
  [ -d "$dir/res" ] || return 0
  dst=$work/res/$(basename "$dir")
  if [ ! -f "$dst.stamp" ] || [ "$dir.stamp" -nt "$dst.stamp" ]; then
    rm -rf "$dst"
    mkdir -p "$dst"
    cp -R "$dir/res/." "$dst/"
    # aapt2-only syntax that aapt v1 rejects:
    #  <id name="x"/>                      -> <item type="id" name="x"/>
    #  <attr format="..." name="android:x"/> inside declare-styleable ("already defined")
    find "$dst" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      {} +
    # aapt v1 needs an id declared before "@id/x" is used (aapt2 resolves forward references)
    if [ -s "$dir/R.txt" ]; then
      mkdir -p "$dst/values"
      {
        echo '<?xml version="1.0" encoding="utf-8"?>'
        echo '<resources>'
        awk '$1 == "int" && $2 == "id" { printf "  <item type=\"id\" name=\"%s\"/>\n", $3 }' "$dir/R.txt"
        echo '</resources>'
      } > "$dst/values/aapt1_ids.xml"
    fi
    touch "$dst.stamp"
  fi
  echo "$dst"
}

manifest_package() {
  grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2
}

# R.java for a library package with only the symbols of its R.txt, ids from the app's R.txt
write_library_r() { # package, library R.txt, app R.txt
  local pkg=$1 out
  out=$gen/$(echo "$pkg" | tr . /)/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR {
      key = $2 " " $3
      if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); arr[key] = v } else { val[key] = $4 }
      next
    }
    {
      type = $2; name = $3; key = type " " name
      if ($1 == "int[]") {
        if (!(key in arr)) { missing++; next }
        line = "        public static final int[] " name " = " arr[key] ";"
      } else {
        if (!(key in val)) { missing++; next }
        line = "        public static final int " name " = " val[key] ";"
      }
      if (!(type in body)) order[++n] = type
      body[type] = body[type] line "\n"
    }
    END {
      print "/* generated by tools/android-prep.sh from R.txt */"
      print "package " pkg ";"
      print ""
      print "public final class R {"
      print "    private R() {}"
      for (i = 1; i <= n; i++) {
        t = order[i]
        print "    public static final class " t " {"
        print "        private " t "() {}"
        printf "%s", body[t]
        print "    }"
      }
      print "}"
      if (missing) printf "%s: %d symbols of its R.txt are not in the merged resources (left out)\n", pkg, missing >> skipped
    }' skipped="$work/r-skipped.txt" "$3" "$2" > "$out"
}

declare -A is_main=()
lib_res=()
extra_packages=()
declare -A lib_rtxt=()
declare -A seen_pkg=(["$app_package"]=1)

for aar in "${main_aars[@]}"; do
  is_main["$aar"]=1
  dir=$(unpack "$aar")
  copy_classes "$dir" "$classes"
  res=$(stage_res "$dir")
  [ -n "$res" ] && lib_res+=("$res")
  # an R class is needed for every library that has resources (R.txt not empty)
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(manifest_package "$dir/AndroidManifest.xml")
    if [ -n "$pkg" ] && [ -z "${seen_pkg[$pkg]:-}" ]; then
      seen_pkg["$pkg"]=1
      extra_packages+=("$pkg")
      lib_rtxt["$pkg"]=$dir/R.txt
    fi
  fi
done

for aar in "${all_aars[@]}"; do
  [ -n "${is_main[$aar]:-}" ] && continue
  dir=$(unpack "$aar")
  copy_classes "$dir" "$test_classes"
done

# strays from the jars that must not land in a class directory
for d in "$classes" "$test_classes"; do
  rm -rf "$d/module-info.class" "$d/META-INF/versions" "$d/META-INF/MANIFEST.MF"
done

# aapt v1 rejects "@id/x" before the "@+id/x" that defines it (aapt2 accepts forward references,
# common in ConstraintLayout layouts): declare every "@+id/" of the app's res/ up front
app_ids=$work/app-ids
rm -rf "$app_ids"
if [ -d "$basedir/src/main/res" ]; then
  mkdir -p "$app_ids/values"
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    { grep -rhoE '@\+id/[A-Za-z0-9_.]+' --include='*.xml' "$basedir/src/main/res" || true; } | sed 's#@+id/##' | sort -u |
      awk '{ printf "  <item type=\"id\" name=\"%s\"/>\n", $0 }'
    echo '</resources>'
  } > "$app_ids/values/aapt1_app_ids.xml"
fi

# aapt v1: app res first (it wins), then the libraries in Maven's dependency order
args=(package -f --auto-add-overlay -m
      -M "$manifest"
      -I "$framework_res"
      -J "$gen"
      -F "$work/resources.ap_"
      --output-text-symbols "$work")
[ -d "$basedir/src/main/res" ] && args+=(-S "$basedir/src/main/res" -S "$app_ids")
for r in "${lib_res[@]}"; do args+=(-S "$r"); done
[ -d "$basedir/src/main/assets" ] && args+=(-A "$basedir/src/main/assets")
if [ -n "${ANDROID_FULL_R:-}" ] && [ ${#extra_packages[@]} -gt 0 ]; then
  args+=(--extra-packages "$(IFS=:; echo "${extra_packages[*]}")")
fi

rm -rf "$gen"
mkdir -p "$gen"
printf '%q ' "$aapt" "${args[@]}" > "$work/aapt-command.txt"
"$aapt" "${args[@]}" 2> "$work/aapt.log" || { cat "$work/aapt.log" >&2; die "aapt failed"; }

if [ -z "${ANDROID_FULL_R:-}" ]; then
  : > "$work/r-skipped.txt"
  for pkg in "${extra_packages[@]}"; do
    write_library_r "$pkg" "${lib_rtxt[$pkg]}" "$work/R.txt"
  done
fi

# Robolectric "build system API": binary resources from resources.ap_
mkdir -p "$test_classes/com/android/tools"
cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$work/resources.ap_
android_custom_package=$app_package
EOF

echo "android-prep: ${#main_aars[@]} AARs (+$(( ${#all_aars[@]} - ${#main_aars[@]} )) test-only), ${#lib_res[@]} res dirs, R for $app_package + ${#extra_packages[@]} library packages"
