#!/usr/bin/env bash
# Installs the stand-in hosts the program and its tests need (run as root): the X server and tray
# host for the desktop, SoftHSM2 with the IDPrime shim (the smart card), pcscd with vpcd readers
# (the card readers) and the adonWeb.exe stand-in.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq xvfb xauth trayer openssl softhsm2 opensc gcc make pcscd pcsc-tools libpcsclite-dev \
    vsmartcard-vpcd libgtk-3-0 libgl1 >/dev/null

# --- pkcs11
# The smart card: SoftHSM2 tokens (default config /etc/softhsm/softhsm2.conf, tokens in
# /var/lib/softhsm/tokens) behind the IDPrime shim, installed where the eID client's library is.
# Re-running deletes and recreates the tokens.
p11_pin=123456 p11_so_pin=12345678
p11_card="NFQES card" p11_qscd="NFQES card (Digital Signature)"
mkdir -p /usr/lib/eID_klient
gcc -shared -fPIC -O2 -Wall -o /usr/lib/eID_klient/libpkcs11_x64.so "$here/pkcs11/idprime_shim.c" -ldl -lpthread
for l in "$p11_card" "$p11_qscd"; do
    while softhsm2-util --show-slots | grep -q "Label: *$l *\$"; do softhsm2-util --delete-token --token "$l" >/dev/null; done
done
p11_init() { softhsm2-util --init-token --free --label "$1" --so-pin $p11_so_pin --pin $p11_pin | sed -n 's/.*reassigned to slot //p'; }
# SoftHSM lists initialised tokens by slot id (taken from the random serial): re-draw the QSCD
# token until it comes after the card's first token, as on an IDPrime card.
slot1=$(p11_init "$p11_card")
while :; do
    slot2=$(p11_init "$p11_qscd")
    [ "$slot2" -gt "$slot1" ] && break
    softhsm2-util --delete-token --token "$p11_qscd" >/dev/null
done
# A certificate with its key pair on the first token (CKA_ID 01, label "Test User"), issued by a
# test CA that stays off the card, so the card shows a certificate (EID path of
# /rest/listcertificates). The card holds certificates only with their key pairs.
p11_tmp=$(mktemp -d)
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=NFQES Test CA/O=Fenvorix/C=LU" \
    -keyout "$p11_tmp/ca.key" -out "$p11_tmp/ca.pem" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=Test User/O=Fenvorix/C=LU" \
    -keyout "$p11_tmp/user.key" -out "$p11_tmp/user.csr" 2>/dev/null
printf 'keyUsage=critical,digitalSignature,nonRepudiation\n' > "$p11_tmp/ext"
openssl x509 -req -in "$p11_tmp/user.csr" -CA "$p11_tmp/ca.pem" -CAkey "$p11_tmp/ca.key" -CAcreateserial \
    -days 3650 -extfile "$p11_tmp/ext" -outform DER -out "$p11_tmp/user.der" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$p11_tmp/user.key" -out "$p11_tmp/user.p8"
softhsm2-util --import "$p11_tmp/user.p8" --token "$p11_card" --label "Test User" --id 01 --pin $p11_pin >/dev/null
pkcs11-tool --module /usr/lib/eID_klient/libpkcs11_x64.so --token-label "$p11_card" --login --pin $p11_pin \
    --write-object "$p11_tmp/user.der" --type cert --id 01 --label "Test User" >/dev/null
# The qualified token comes with its key pair (no certificate), as the card's QSCD token does; its
# PIN is entered on the card's PIN entry (the shim's IDPRIME_PIN_ENTRY).
IDPRIME_PIN_ENTRY=$p11_pin pkcs11-tool --module /usr/lib/eID_klient/libpkcs11_x64.so --token-label "$p11_qscd" --login \
    --keypairgen --key-type rsa:2048 --id 01 --label "Digital Signature" >/dev/null
rm -rf "$p11_tmp"
# The token folder is root:softhsm 2770 and SoftHSM makes its files owner-only: under sudo, the invoking
# user joins the softhsm group (from their next login, or in `sg softhsm -c '...'`) and the tokens are
# opened to the group.
if [ -n "${SUDO_USER:-}" ] && [ "$SUDO_USER" != root ]; then
    usermod -aG softhsm "$SUDO_USER"
    chmod -R g+rwX /var/lib/softhsm/tokens
fi

# --- readers
# Card readers: pcscd with two vpcd readers (Virtual PCD 0 on port 0x8C7B, where stubs.vpicc.VpiccClient
# inserts the eID card; BRAIN:IT Virtual Reader on 0x8C90, served by the BixVReader stand-in). vpcd keeps
# its slots in globals, so a second reader on the same driver file would take over the first one's
# ports: the BRAIN:IT reader gets a copy of the driver. Each vpcd reader shows two slots ("... 00 00",
# "... 00 01"); the cards go into slot 00 00. pcscd runs as a plain daemon (no --auto-exit, no systemd
# socket activation), so the vpcd ports stay open while no PC/SC client is connected.
vpcd_drivers=/usr/lib/pcsc/drivers/serial
cp -f "$vpcd_drivers/libifdvpcd.so" "$vpcd_drivers/libifdvpcd-brainit.so"
cat > /etc/reader.conf.d/vpcd <<READERS
FRIENDLYNAME "Virtual PCD 0"
DEVICENAME   /dev/null:0x8C7B
LIBPATH      $vpcd_drivers/libifdvpcd.so
CHANNELID    0x8C7B

FRIENDLYNAME "BRAIN:IT Virtual Reader"
DEVICENAME   /dev/null:0x8C90
LIBPATH      $vpcd_drivers/libifdvpcd-brainit.so
CHANNELID    0x8C90
READERS
if [ -d /run/systemd/system ]; then systemctl stop pcscd.socket pcscd.service 2>/dev/null || true; fi
pcscd_pid=$(tr -d '\0\n' 2>/dev/null < /run/pcscd/pcscd.pid || true)
if [ -n "$pcscd_pid" ] && kill -0 "$pcscd_pid" 2>/dev/null; then
    kill "$pcscd_pid"
    while kill -0 "$pcscd_pid" 2>/dev/null; do sleep 0.2; done
fi
pcscd

# --- tablet
# adonWeb.exe stand-in (stubs/tablet/adonWeb.exe) in the nexu home (nexu.home, default ~/.nfqes), where
# Tablet starts it for /rest/tablet.
# Under sudo, it goes into the invoking user's ~/.nfqes, owned by them.
nexu_home=$HOME owner=()
if [ -n "${SUDO_USER:-}" ] && [ "$SUDO_USER" != root ]; then
    nexu_home=$(getent passwd "$SUDO_USER" | cut -d: -f6) owner=(-o "$SUDO_USER" -g "$(id -gn "$SUDO_USER")")
fi
install -d "${owner[@]}" "$nexu_home/.nfqes"
install -m 755 "${owner[@]}" "$here/tablet/adonWeb.exe" "$nexu_home/.nfqes/adonWeb.exe"
