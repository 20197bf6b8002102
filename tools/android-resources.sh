#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar (classes into target/classes, res/ and manifest beside them), runs Debian's
# aapt once over the app's and the AARs' resources to make the R classes and target/resources.ap_,
# checks the pinned ids, and makes the stand-in server's key pair.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/generated-sources/r"
res=() pkgs=(com.calritec.uyaniktvboxlib com.calritec.uyaniktvlib)
for aar in "$T"/aar/*.aar; do
  d="${aar%.aar}"
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt is old: it takes ids only as <item type="id">.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # androidx.core's R$id is the first commit's own class.
    [ "$pkg" != androidx.core ] && pkgs+=("$pkg")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# Every id pinned in public.xml must be the one the generated R holds.
r="$T/generated-sources/r/tv/euroturk/uyaniktvbox/R.java"
sed -n -E 's#.*type="([a-z]+)" name="([^"]+)" id="(0x[0-9a-f]+)".*#\1 \2 \3#p' src/main/res/values/public.xml |
while read -r type name id; do
  awk -v t="$type" -v n="$name" -v id="$id" '
    $0 ~ "class " t " " { in_t = 1 } in_t && $0 ~ "^    }" { in_t = 0 }
    in_t && $0 ~ "int " n "=" id ";" { found = 1 } END { exit !found }' "$r" ||
    { echo "resource $type/$name is not $id" >&2; exit 1; }
done

# The stand-in server's key pair (never committed) and a trust store for the test JVM.
k="$T/stub-server"
if [ ! -f "$k/truststore.p12" ]; then
  mkdir -p "$k"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
    -ext san=ip:127.0.0.1,dns:localhost -keystore "$k/server.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias stub -keystore "$k/server.p12" -storepass changeit -file "$k/server.crt"
  keytool -importcert -alias stub -file "$k/server.crt" -keystore "$k/truststore.p12" \
    -storetype PKCS12 -storepass changeit -noprompt
fi
