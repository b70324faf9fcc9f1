#!/bin/bash
# The backup report that Backup (Backup.kt) reads for the `backup` recipe and the inventory:
# how old this computer's last backup is, and its disks, drives and memory. It only looks.
#
# Lines starting with # are for the program:
#   #facts last=EPOCH count=N offsite=0|1 zone=+HHMM what=TEXT
#   #disk<TAB>mount<TAB>fs<TAB>size KB<TAB>used KB<TAB>free KB
#   #drive<TAB>name<TAB>size in bytes<TAB>model
#   #mem<TAB>total KB<TAB>available KB<TAB>swap KB<TAB>swap used KB
# The rest is the report: "• " lines about the backup.

last=0; count=0; offsite=0; what=""

if command -v tmutil >/dev/null 2>&1; then
    # macOS: Time Machine. Backup folders are named YYYY-MM-DD-HHMMSS.
    list=$(tmutil listbackups 2>/dev/null)
    count=$(printf '%s' "$list" | grep -c .)
    stamp=$(printf '%s\n' "$list" | tail -1 | grep -oE '[0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{6}' | tail -1)
    [ -n "$stamp" ] && last=$(date -j -f %Y-%m-%d-%H%M%S "$stamp" +%s 2>/dev/null || echo 0)
    info=$(tmutil destinationinfo 2>/dev/null)
    dest=$(printf '%s\n' "$info" | awk -F' *: ' '/^Name/ { print $2; exit }')
    [ "$(printf '%s\n' "$info" | awk -F' *: ' '/^Kind/ { print $2; exit }')" = "Network" ] && offsite=1
    what="Time Machine to ${dest:-its disk}"
fi

echo "#facts last=$last count=$count offsite=$offsite zone=$(date +%z) what=$what"
if [ "$count" -gt 0 ]; then
    echo "• $count backups: $what"
else
    echo "• no backup tool found here (looked for Time Machine)"
fi

# Disks: file systems on devices, and /.
if df -kPT / >/dev/null 2>&1; then
    df -kPT | awk 'NR > 1 && ($1 ~ /^\/dev\// || $7 == "/") && !seen[$7]++ { printf "#disk\t%s\t%s\t%s\t%s\t%s\n", $7, $2, $3, $4, $5 }'
else
    df -kP | awk 'NR > 1 && ($1 ~ /^\/dev\// || $6 == "/") && !seen[$6]++ { printf "#disk\t%s\t?\t%s\t%s\t%s\n", $6, $2, $3, $4 }'
fi

# Drives (Linux): whole disks, loop devices left out.
if command -v lsblk >/dev/null 2>&1; then
    lsblk -bdno NAME,SIZE,MODEL -e 7 2>/dev/null | awk '$2 > 0 { n = $1; s = $2; $1 = ""; $2 = ""; sub(/^ +/, ""); printf "#drive\t%s\t%s\t%s\n", n, s, $0 }'
fi

# Memory.
if [ -r /proc/meminfo ]; then
    awk '/^MemTotal:/ { t = $2 } /^MemAvailable:/ { a = $2 } /^SwapTotal:/ { s = $2 } /^SwapFree:/ { f = $2 }
         END { printf "#mem\t%d\t%d\t%d\t%d\n", t, a, s, s - f }' /proc/meminfo
elif command -v vm_stat >/dev/null 2>&1; then
    total=$(( $(sysctl -n hw.memsize) / 1024 ))
    free=$(vm_stat | awk '/page size of/ { p = $8 } /^Pages (free|inactive):/ { n += $NF } END { printf "%d", n * p / 1024 }')
    swap=$(sysctl -n vm.swapusage | awk '{ t = $3; u = $6; sub(/M/, "", t); sub(/M/, "", u); printf "%d\t%d", t * 1024, u * 1024 }')
    printf '#mem\t%s\t%s\t%s\n' "$total" "$free" "$swap"
fi
exit 0
