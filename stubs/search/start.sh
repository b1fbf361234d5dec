#!/bin/bash
# Starts the search services' stand-in (SearchServer.java) in the background, unless it already
# answers, and waits for its ready line. Run from anywhere; it needs root for ports 80 and 443.
# Stop it with: kill "$(cat .search-tls/server.pid)"
cd "$(dirname "$0")/../.."
if [ -f .search-tls/trust.p12 ] && curl -s -o /dev/null http://127.0.0.1:80/ 2>/dev/null; then exit 0; fi
mkdir -p .search-tls
java stubs/search/SearchServer.java > .search-tls/server.log 2>&1 &
echo $! > .search-tls/server.pid
for i in $(seq 1 120); do
  if grep -q "^search server ready" .search-tls/server.log; then cat .search-tls/server.log; exit 0; fi
  sleep 0.5
done
cat .search-tls/server.log
echo "search server did not start" >&2
exit 1
