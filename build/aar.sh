#!/usr/bin/env bash
# Unpacks the AARs Maven lists (target/aars-*.txt) and generates R with Debian's aapt.
# Main AARs: classes into target/classes, res into aapt. Test-only AARs: classes into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
read_list() { [ -f "$1" ] && tr ':' '\n' < "$1" | grep -v '^$' || true; }
main=$(read_list "$T/aars-main.txt")
res_args=() pkgs=()
unpack() { # $1 aar, prints unpack dir
  local d="$T/aars/$(basename "$1" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    if [ -d "$d/res" ]; then
      # aapt v1 rejects <id name="x"/> and core's android:lStar attr (framework-res here is older)
      grep -rlE '<id name=|android:lStar' "$d/res" | while read -r f; do
        sed -i -E 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g; s#android:lStar#android_lStar#g' "$f"
      done
      if grep -rq 'name="android_lStar"' "$d/res"; then
        grep -rq '<attr name="android_lStar" format' "$d/res" || sed -i 's#</resources>#<attr name="android_lStar" format="float"/></resources>#' "$d/res/values/values.xml"
      fi
    fi
  fi
  echo "$d"
}
for a in $main; do
  d=$(unpack "$a")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in $(read_list "$T/aars-test.txt"); do
  case " $main " in *" $a "*) continue;; esac
  d=$(unpack "$a")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/test-classes"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" -A src/main/assets \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/app-res.apk"
