#!/usr/bin/env bash
# Installs the Eclipse 4.26 host the plug-in runs and is tested in (Debian bookworm packages plus a few
# OSGi jars from Maven Central, see README). Idempotent: packages and jars already present are kept.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
host="${FESA_HOST_DIR:-$root/.eclipse-host}"

packages="libeclipse-ui-ide-application-java libeclipse-ui-browser-java libeclipse-ui-forms-java
  libeclipse-ui-editors-java libeclipse-ui-console-java libeclipse-ui-navigator-resources-java
  libeclipse-search-java libeclipse-debug-ui-java libeclipse-emf-edit-java libeclipse-emf-ecore-change-java
  libeclipse-wst-xml-ui-java libeclipse-wst-xsd-core-java libeclipse-wst-validation-ui-java libeclipse-xsd-java
  libequinox-launcher-java libequinox-event-java libeclipse-osgi-compatibility-state-java libfelix-scr-java
  libcommons-jxpath-java libbatik-java libxerces2-java libwebkit2gtk-4.0-37 xvfb xauth xterm make g++ git"
missing=""
for p in $packages; do
  dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q "install ok installed" || missing="$missing $p"
done
sudo=""; [ "$(id -u)" = 0 ] || sudo=sudo
if [ -n "$missing" ]; then
  $sudo apt-get update -q
  DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -q --no-install-recommends $missing
fi

# the lab's fixed NFS folders the releases, the FEC configuration and the timing update use
for folder in /common/export/fesa/local /common/export/fesa/classes /common/usr/fesa/htdocs/fex \
              /common/usr/timing/groupsAndEvents; do
  [ -w "$folder" ] || { $sudo mkdir -p "$folder" && $sudo chown "$(id -u):$(id -g)" "$folder"; }
done

case "$(uname -m)" in
  aarch64|arm64) swt_fragment=org.eclipse.swt.gtk.linux.aarch64 ;;
  *) swt_fragment=org.eclipse.swt.gtk.linux.x86_64 ;;
esac
artifacts="org.osgi:org.osgi.service.prefs:1.1.2 org.osgi:org.osgi.service.cm:1.6.1
  org.osgi:org.osgi.service.event:1.4.1 org.osgi:org.osgi.service.component:1.5.1
  org.osgi:org.osgi.service.metatype:1.4.1 org.osgi:org.osgi.service.device:1.1.1
  org.osgi:org.osgi.service.provisioning:1.2.0 org.osgi:org.osgi.service.useradmin:1.1.1
  org.osgi:org.osgi.service.http:1.2.2 org.osgi:org.osgi.service.http.whiteboard:1.1.1
  org.osgi:org.osgi.service.upnp:1.2.1 org.osgi:org.osgi.service.wireadmin:1.0.2
  org.osgi:org.osgi.util.function:1.2.0 org.osgi:org.osgi.util.promise:1.2.0
  org.osgi:org.osgi.util.measurement:1.0.2 org.osgi:org.osgi.util.position:1.0.1
  org.osgi:org.osgi.util.xml:1.0.2 javax.servlet:javax.servlet-api:3.1.0
  org.bouncycastle:bcpg-jdk18on:1.72 org.bouncycastle:bcprov-jdk18on:1.72 org.bouncycastle:bcutil-jdk18on:1.72
  org.eclipse.platform:org.eclipse.osgi.util:3.7.100 org.eclipse.platform:org.eclipse.swt:3.122.0
  org.eclipse.platform:$swt_fragment:3.122.0"
mkdir -p "$host/jars"
for a in $artifacts; do
  IFS=: read -r g n v <<<"$a"
  [ -f "$host/jars/$n-$v.jar" ] || mvn -B -q dependency:copy -Dartifact="$a" -DoutputDirectory="$host/jars"
done
echo "Eclipse host ready: /usr/share/java and $host/jars"
