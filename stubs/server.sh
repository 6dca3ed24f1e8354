#!/usr/bin/env bash
# Starts the stand-in for a Paper/Spigot server (standin.server.StandInServer) with the built
# MC-Sync plugin jar. Its console reads lines from stdin (join <name>, chat <name> <text>, ...,
# stop; the list is at the top of StandInServer.java and printed once the server is up).
# Usage: stubs/server.sh [plugin jar]   (default plugin/target/mc-sync.jar; build first:
#        mvn -q -B -DskipTests package). The server directory is run/ at the repo root.
# Extra JVM options come from JAVA_OPTS, e.g. JAVA_OPTS=-Dstandin.luckperms=true to install the
# LuckPerms stand-in, or -Dstandin.minecraft=1.21.1 to try the version warning.
set -euo pipefail
repo="$(cd "$(dirname "$0")/.." && pwd)"
jar="$(realpath "${1:-$repo/plugin/target/mc-sync.jar}")"
if [ ! -f "$jar" ] && [ ! -d "$jar" ]; then
  echo "No plugin jar at $jar -- build first: (cd $repo && mvn -q -B -DskipTests package)" >&2
  exit 1
fi
mkdir -p "$repo/run"
cd "$repo/run"
# The plugin talks to the product's own host names; the hosts file points them at this machine,
# where the relay stand-in answers with a certificate from the trust store.
# shellcheck disable=SC2086
exec java ${JAVA_OPTS:-} \
  -Djdk.net.hosts.file="$repo/stubs/tls/hosts" \
  -Djavax.net.ssl.trustStore="$repo/stubs/tls/trust.p12" \
  -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "$repo/stubs/target/mc-sync-stubs.jar:$repo/stubs/target/lib/*" \
  standin.server.StandInServer "$jar"
