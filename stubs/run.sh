#!/usr/bin/env bash
# Starts the program with its stand-ins: the backend stand-in, the card readers and cards, then the
# program itself (mvn exec). Needs stubs/setup.sh to have run once.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cd "$here/.."

# --- backend
# Backend stand-in (stubs.backend.BackendServer, data in stubs/backend/) on http://127.0.0.1:$BACKEND_PORT.
# It ends when this script's process (the program, after exec) ends. The program reaches it through
# -Dnexu.* overrides in JDK_JAVA_OPTIONS, which every later `java` launch reads.
# OCRA response for a question of the challenge-response dialog:
#   java -cp "target/classes:$(cat target/classpath.txt)" stubs.backend.BackendServer ocra jan.novak <question>
BACKEND_PORT=${BACKEND_PORT:-8443}
data=stubs/backend
if [ "${1:-}" = --critical-update ]; then
	# The critical-update program: the stand-in also reports a newer critical version.
	shift
	data=target/backend-critical
	mkdir -p "$data" && cp stubs/backend/users.properties "$data/"
	{ cat stubs/backend/updates.properties; echo "3=1.2.0,true,win win32 mac linux"; } > "$data/updates.properties"
fi
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" stubs.backend.BackendServer "$BACKEND_PORT" "$data" \
	> target/backend.log 2>&1 &
backend_pid=$!
(while kill -0 $$ 2>/dev/null; do sleep 2; done; kill "$backend_pid" 2>/dev/null) &
for _ in $(seq 60); do grep -q listening target/backend.log && break; sleep 0.5; done
grep -q listening target/backend.log || { cat target/backend.log; echo "backend stand-in did not start" >&2; exit 1; }
backend=http://127.0.0.1:$BACKEND_PORT
export JDK_JAVA_OPTIONS="${JDK_JAVA_OPTIONS:-} -Dnexu.oauthTokenUrl=$backend/oauth/token \
-Dnexu.oauthUserInfoUrl=$backend/oauth/userinfo -Dnexu.oauthClientId=nfqes-desktop-toolkit \
-Dnexu.certEvidenceEndpoint=$backend/api/evidences -Dnexu.userSubjectEndpoint=$backend/api/evidences/{evidenceId}/subject \
-Dnexu.certGenerateDerEndpoint=$backend/api/certificates/{id}/der -Dnexu.certGeneratePemEndpoint=$backend/api/certificates/{id}/pem \
-Dnexu.certsAndKeyPairsEndpoint=$backend/api/certs-and-keypairs -Dnexu.checkUpdateApiUrl=$backend/api/updates/check \
-Dnexu.digitalSignatureEndpoint=$backend/api/digital-signature"

# --- readers
# pcscd with the vpcd readers (stubs/setup.sh), and the eID card (stubs.vpicc.VpiccClient: jcardsim card
# with an SVK eID ATR) in the reader "Virtual PCD 0" (vpcd port 35963).
pcscd_pid=$(tr -d '\0\n' 2>/dev/null < /run/pcscd/pcscd.pid || true)
if [ -z "$pcscd_pid" ] || ! kill -0 "$pcscd_pid" 2>/dev/null; then pcscd; fi
java -cp "target/classes:$(cat target/classpath.txt)" stubs.vpicc.VpiccClient 127.0.0.1 35963 > target/vpicc.log 2>&1 &
vpicc_pid=$!
(while kill -0 $$ 2>/dev/null; do sleep 2; done; kill "$vpicc_pid" 2>/dev/null) &

# --- pkcs11
# The stand-in card's qualified token takes its PIN on the card's PIN entry: the shim
# (stubs/pkcs11/idprime_shim.c) logs in with this one, the PIN of stubs/setup.sh's tokens.
export IDPRIME_PIN_ENTRY=${IDPRIME_PIN_ENTRY:-123456}

# --- vsc
# BixVReader driver stand-in (stubs.bixv.BixVReaderDriver): takes the virtual smart card on 33500/33501
# and serves it in the PC/SC reader "BRAIN:IT Virtual Reader" (vpcd port 35984). The program's
# jcardsim card gets the card applet stand-in (stubs.applet.CardApplet) through jcardsim's applet
# properties.
java -cp "target/classes:$(cat target/classpath.txt)" stubs.bixv.BixVReaderDriver > target/bixv.log 2>&1 &
bixv_pid=$!
(while kill -0 $$ 2>/dev/null; do sleep 2; done; kill "$bixv_pid" 2>/dev/null) &
export JDK_JAVA_OPTIONS="${JDK_JAVA_OPTIONS:-} -Dcom.licel.jcardsim.card.applet.0.AID=F276A288BCFBA69D34F31001 \
-Dcom.licel.jcardsim.card.applet.0.Class=stubs.applet.CardApplet"

# --- program
exec mvn -q exec:exec "$@"
