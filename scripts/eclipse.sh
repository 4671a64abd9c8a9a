#!/usr/bin/env bash
# The start: the Eclipse IDE (from scripts/setup-eclipse.sh) with the FESA plug-in fesa.plugin.ui.
#   scripts/eclipse.sh [WORKSPACE]        (default workspace: ~/fesa-workspace)
# FESA_EXTRA_BUNDLES adds bundles (paths, space separated), e.g. the test fragment; FESA_JAVA_OPTS adds JVM options
# (to the IDE and the lab server stand-in, after the settings below, so they can override them).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
host="${FESA_HOST_DIR:-$root/.eclipse-host}"
workspace=$(mkdir -p "${1:-$HOME/fesa-workspace}" && cd "${1:-$HOME/fesa-workspace}" && pwd)
config="${FESA_CONFIG_DIR:-$host/config}"
plugin=$(ls "$root"/fesa.plugin.ui/target/fesa.plugin.ui-*.jar 2>/dev/null | grep -v tests | head -n 1 || true)
cdt=$(ls "$root"/stubs/cdt/target/fesa.stubs.cdt-*.jar 2>/dev/null | head -n 1 || true)
lab=$(ls "$root"/stubs/lab-server/target/lab-server-*.jar "$root"/stubs/configdb-client/target/configdb-client-*.jar \
  2>/dev/null | paste -sd: || true)
[ -n "$plugin" ] && [ -n "$cdt" ] && [[ "$lab" == *:* ]] || { echo "no plug-in bundle: run mvn -B verify (or mvn -B package -DskipTests) first" >&2; exit 1; }
[ -d "$host/jars" ] || "$root/scripts/setup-eclipse.sh"

mkdir -p "$config"
rm -rf "$config/org.eclipse.osgi" "$config/org.eclipse.core.runtime"
python3 - "$config/config.ini" "$host/jars" "$plugin" "$cdt" ${FESA_EXTRA_BUNDLES:-} <<'PY'
import os, re, sys, zipfile
out, hostjars, own = sys.argv[1], sys.argv[2], sys.argv[3:]
skip = re.compile(r"^(org\.eclipse\.osgi|org\.eclipse\.equinox\.launcher|org\.eclipse\.swt.*|com\.google\.inject.*"
                  r"|org\.codehaus\..*|.*maven.*|slf4j\.(?!api$|simple$).*|.*log4j.*|.*jcl.*|.*jul.*)$", re.I)
def bsn(path):
    try:
        with zipfile.ZipFile(path) as z:
            text = z.read("META-INF/MANIFEST.MF").decode("utf-8", "replace").replace("\r", "")
    except Exception:
        return None
    m = re.search(r"^Bundle-SymbolicName:\s*(.*(?:\n .*)*)", text.replace("\n ", ""), re.M)
    return m.group(1).split(";")[0].strip() if m else None
bundles, seen = [], set()
candidates = [os.path.join("/usr/share/java", f) for f in sorted(os.listdir("/usr/share/java"))
              if f.endswith(".jar") and not re.search(r"-\d[\w.]*\.jar$", f)]
for path in candidates:
    name = bsn(os.path.realpath(path))
    if name and name not in seen and not skip.match(name):
        seen.add(name); bundles.append((name, path))
for f in sorted(os.listdir(hostjars)):
    path = os.path.join(hostjars, f)
    name = bsn(path)
    if name and name not in seen:
        seen.add(name); bundles.append((name, path))
start = {"org.apache.felix.scr": "@2:start", "org.eclipse.equinox.common": "@2:start",
         "org.eclipse.equinox.event": "@2:start", "org.eclipse.core.runtime": "@start"}
entries = ["reference:file:%s%s" % (p, start.get(n, "")) for n, p in bundles]
entries += ["reference:file:%s" % os.path.abspath(p) for p in own]
with open(out, "w") as f:
    f.write("osgi.bundles=" + ",".join(entries) + "\n")
    f.write("osgi.bundles.defaultStartLevel=4\n")
    f.write("eclipse.application=org.eclipse.ui.ide.workbench\n")
    f.write("org.osgi.framework.bootdelegation=javax.*,org.xml.*,org.w3c.*,sun.*,com.sun.*\n")
PY

# the lab's tools (stand-ins, see README) on the PATH
export PATH="$root/stubs/bin:$PATH"
# the lab's settings: the configuration-DB stand-in's store and the upload folder (both JVMs); the FESA database
# REST API and the WebDAV upload: the lab server stand-in (see README) on a free port while the IDE runs
opts=(-Dfesa.configdb.store="$HOME/.fesa/configdb" -Dfesa.upload.folder="$HOME/.fesa/uploads" ${FESA_JAVA_OPTS:-})
coproc LAB { exec java "${opts[@]}" -cp "$lab" fesa.stubs.labserver.LabServer 0; }
labpid=$LAB_PID
read -r port <&"${LAB[0]}"
trap 'kill $labpid || true' EXIT
url="http://localhost:$port"
# the Equinox launcher, not EclipseStarter's main (that keeps the framework up when the workbench is closed): closing
# the IDE ends it, and so the script and the lab server
cmd=(java -Dfesa.rest.int.url="$url/int/" -Dfesa.rest.pro.url="$url/pro/" -Dfesa.upload.url="$url/dav/fesa/classes/"
     -Dosgi.framework=file:/usr/share/java/eclipse-osgi.jar
     "${opts[@]}" -cp /usr/share/java/equinox-launcher.jar org.eclipse.equinox.launcher.Main
     -configuration "$config" -data "$workspace" -consoleLog -clean)
if [ -z "${DISPLAY:-}" ]; then xvfb-run -a "${cmd[@]}"; else "${cmd[@]}"; fi
