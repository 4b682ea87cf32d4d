#!/usr/bin/env bash
# Starts FluxDM the way Android would, in Robolectric (the host here), with the website stand-in:
#   ./start.sh                      MainActivity
#   ./start.sh share "some text"    ShareActivity receiving that text (ACTION_SEND)
#   KEY=ABCD-1234 ./start.sh        ... and types that licence key, then taps Activate
# Prints the texts on each screen; on x86_64 also saves target/screenshots/*.png.
set -euo pipefail
cd "$(dirname "$0")"
args=(-B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false)
[ "${1:-}" = share ] && args+=("-Dlaunch.share=${2:?the text to share}")
[ -n "${KEY:-}" ] && args+=("-Dlaunch.key=$KEY")
case "$(uname -m)" in x86_64|amd64) args+=(-Drobolectric.graphicsMode=NATIVE) ;; esac
mvn "${args[@]}"
