#!/usr/bin/env bash
# Host stand-in runner: starts the stand-in PC (sim.PcDriver, Wi-Fi mode) in its own network
# namespace, since in the Wi-Fi pairing the phone listens on the same port number as the PC.
# The namespace "pc" holds 10.203.0.2/24, joined by a veth pair to this stack's 10.203.0.1/24
# (the phone's Wi-Fi address in the runs); both are removed when the PC program ends.
# Needs root and iproute2.  Usage: pc-netns.sh CLASSPATH [PcDriver options and commands]
cp="$1"; shift
cleanup() { ip netns del pc 2>/dev/null; ip link del vpc0 2>/dev/null; }
cleanup
ip netns add pc && ip link add vpc0 type veth peer name vpc1 && ip link set vpc1 netns pc &&
  ip addr add 10.203.0.1/24 dev vpc0 && ip link set vpc0 up &&
  ip netns exec pc ip addr add 10.203.0.2/24 dev vpc1 && ip netns exec pc ip link set vpc1 up &&
  ip netns exec pc ip link set lo up || { echo "network namespace setup failed"; cleanup; exit 1; }
trap cleanup EXIT
ip netns exec pc java -cp "$cp" sim.PcDriver wifi --ip 10.203.0.2 "$@" &
pid=$!
trap 'kill $pid 2>/dev/null' TERM INT
wait $pid
