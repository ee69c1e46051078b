#!/usr/bin/env bash
# Démarre les remplaçants de stubs/ (pilote RTL2832U en rtl_tcp, serveur web), puis l'application sous Robolectric.
# Usage : bash demarrer.sh [LATITUDE] [LONGITUDE] [ALTITUDE_M] [SECONDES]
set -eu
cd "$(dirname "$0")"
java stubs/RtlTcp.java stubs/frames.txt 1234 &
rtl=$!
java stubs/AdsbServer.java 8089 stubs/aerodromes.csv &
web=$!
trap 'kill $rtl $web 2>/dev/null' EXIT
mvn -B test -Dtest=Demarrage -Dsurefire.failIfNoSpecifiedTests=false \
    -Dlat="${1:-45.7}" -Dlon="${2:-5.0}" -Dalt="${3:-300}" -Dsecondes="${4:-20}" -Dserveur=127.0.0.1:8089 \
    | grep -E "^(Activité|Image du radar|report|command|client|rtl_tcp|web server)|ERROR|FAIL"
