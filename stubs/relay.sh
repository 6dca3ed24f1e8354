#!/usr/bin/env bash
# Starts the stand-in of the MC-Sync relay bot's API and of Modrinth's version API
# (HTTPS on 127.0.0.1:443, so run it as root). Its console reads lines from stdin; type `help`.
# Usage: stubs/relay.sh [token]    (token defaults to test-token; build first: mvn -q -pl stubs package)
set -euo pipefail
cd "$(dirname "$0")/.."
exec java -Dstandin.tls=stubs/tls/relay.p12 \
  -cp "stubs/target/mc-sync-stubs.jar:stubs/target/lib/*" standin.relay.RelayStandIn "${1:-test-token}"
