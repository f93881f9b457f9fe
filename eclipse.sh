#!/bin/bash
# Starts an Eclipse IDE assembled from Debian's Eclipse bundles, with the plug-in built by
# `mvn package` (target/*.jar) installed.
#   ./eclipse.sh WORKSPACE   opens the workbench on the workspace folder WORKSPACE
#   ./eclipse.sh -test       runs the tests (target/test-classes) inside the workbench
set -e
cd "$(dirname "$0")"
E=$PWD/target/eclipse J=/usr/share/java P=/usr/lib/eclipse/plugins
rm -rf "$E"
mkdir -p "$E/configuration"
bundles=()

# Manifest lines are folded at 72 bytes.
fold72() { awk '{ print substr($0, 1, 72); for (i = 73; i <= length($0); i += 71) print " " substr($0, i, 71) }'; }
# The unfolded value of a header of a jar's manifest.
header() { unzip -p "$J/$1" META-INF/MANIFEST.MF | tr -d '\r' | awk -v h="$2: " '/^[^ ]/ { on = index($0, h) == 1 } on { sub(/^ /, ""); printf "%s", $0 }' | cut -c$((${#2} + 3))-; }
# The packages of a jar, as an Export-Package value at the given version.
packages() { unzip -Z1 "$J/$1" | grep '\.class$' | sed 's|/[^/]*$||' | sort -u | tr / . | sed "s/\$/;version=$2/" | paste -sd,; }
# wrap NAME VERSION EXPORTS JARS [HEADER...]: a bundle folder whose class path is Debian's jars,
# for the jars that lack a usable OSGi manifest.
wrap() {
  local d=$E/wrappers/$1 cp=
  for j in $4; do cp=$cp,external:$J/$j; done
  mkdir -p "$d/META-INF"
  printf '%s\n' "Manifest-Version: 1.0" "Bundle-ManifestVersion: 2" "Bundle-SymbolicName: $1" \
    "Bundle-Version: $2" "Bundle-ClassPath: ${cp#,}" "Export-Package: $3" "${@:5}" | fold72 > "$d/META-INF/MANIFEST.MF"
  bundles+=("$d")
}

OSGI="Import-Package: org.osgi.framework,org.osgi.dto,org.osgi.framework.dto"
for s in prefs:1.1.1 event:1.4.0 cm:1.6.0 device:1.1.0 metatype:1.4.0 provisioning:1.2.0 upnp:1.2.0 useradmin:1.1.0 wireadmin:1.0.1; do
  wrap "org.osgi.service.${s%:*}" "${s#*:}" "org.osgi.service.${s%:*};version=${s#*:}" osgi.cmpn.jar "$OSGI"
done
wrap org.osgi.service.component 1.5.0 "org.osgi.service.component;version=1.4.0,org.osgi.service.component.runtime;version=1.4.0,org.osgi.service.component.runtime.dto;version=1.4.0" osgi.cmpn.jar "$OSGI"
wrap org.osgi.util.promise 1.1.0 "org.osgi.util.promise;version=1.1,org.osgi.util.function;version=1.1" osgi.cmpn.jar "$OSGI"
wrap org.eclipse.osgi.util 3.7.100 "org.osgi.util.measurement;version=1.0.2,org.osgi.util.position;version=1.0.1,org.osgi.util.xml;version=1.0.2" osgi.cmpn.jar "$OSGI"
wrap org.eclipse.swt 3.122.0 "$(header swt4.jar Export-Package)" swt4.jar \
  "DynamicImport-Package: $(header swt4.jar DynamicImport-Package)" "Eclipse-ExtensibleAPI: true"
wrap org.bouncycastle.debian 1.72.0 "$(packages bcprov.jar 1.72.0),$(packages bcpg.jar 1.72.0)" "bcprov.jar bcpg.jar"
wrap org.junit 4.13.2 "$(header junit4.jar Export-Package)" junit4.jar \
  'Import-Package: org.hamcrest;version="1.3",org.hamcrest.core;version="1.3"'

for f in "$P"/*.jar; do
  case $f in */org.eclipse.osgi_*|*/org.eclipse.equinox.launcher_*) ;; *) bundles+=("$f") ;; esac
done
for j in atinject-jsr330-api geronimo-annotation-1.3-spec icu4j jna jna-platform org.apache.felix.scr commons-jxpath \
  servlet-api xml-apis-ext batik-css batik-util batik-i18n batik-gui-util xercesImpl xml-resolver xz hamcrest; do
  bundles+=("$J/$j.jar")
done
bundles+=("$(ls "$PWD"/target/org.ow2.opensuit.plugin-*.jar)")

if [ "$1" = -test ]; then
  bundles+=("$PWD/target/test-classes")
  app=org.ow2.opensuit.plugin.tests.app data=$E/test-workspace
else
  app=org.eclipse.ui.ide.workbench data=${1:?usage: $0 WORKSPACE | -test}
fi

entries=()
for b in "${bundles[@]}"; do
  case $b in
    */org.apache.felix.scr.jar|*/org.eclipse.equinox.common_*|*/org.eclipse.equinox.event_*) level=2:start ;;
    */org.eclipse.core.runtime_*) level=4:start ;;
    *) level=4 ;;
  esac
  entries+=("reference:file:$b@$level")
done
cat > "$E/configuration/config.ini" <<EOF
osgi.framework=file:$(ls $P/org.eclipse.osgi_*.jar)
osgi.bundles.defaultStartLevel=4
osgi.configuration.cascaded=false
eclipse.ignoreApp=false
osgi.bundles=$(IFS=,; echo "${entries[*]}")
EOF

exec java -Xmx1g -jar $P/org.eclipse.equinox.launcher_*.jar -configuration "$E/configuration" -data "$data" \
  -clean -consoleLog -nosplash -application $app
