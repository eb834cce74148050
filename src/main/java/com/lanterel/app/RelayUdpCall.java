/*
 * Carries one call's voice over UDP through a relay server, and can switch to a direct peer path.
 * start() opens one socket and runs two threads. The receive thread checks each frame's header and
 * call id, then hands voice, readiness, stats, hangup and punch packets to the listener or to
 * shared volatile fields. The control thread reads those fields every 50 ms to send HELLO until
 * the relay is ready, keepalive pings, punch pings and periodic quality reports, and it flips
 * p2pActive. sendVoice only works after RAW_READY and picks relay, direct or both from that state.
 */
package com.lanterel.app;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * 通话 UDP 传输组件。
 *
 * <p>语音帧经中转桥 UDP 收发：用 {@link #sendVoice} 发送，收到的对端语音帧经
 * {@link CallEventListener#onVoiceFrame} 回调。控制线程负责 HELLO 注册、RELAY_PING 保活
 * 和 CALL_STATS 质量回传。
 *
 * <p>P2P 直连：中转桥下发对端直连地址（PUNCH 包）后，本端按此地址打洞并双发；
 * 直连收包稳定后语音改走直连，直连静默则回落中转。
 */
public class RelayUdpCall {

    /** 帧内偏移：MAGIC(2)+VER(1)+TYPE(1)+CALLID(8)+UID(4) = 16，SEQ 占 16..19 */
    private static final int SEQ_OFS = 16;

    /** 协议常量 */
    private static final int MAGIC = 0x4B58, VER = 1, FRAME_OVERHEAD = 20;
    /**
     * T_PEER_STATS and T_CALL_STATS share code 7: inbound it is parsed as the peer's stats,
     * outbound it carries this side's stats.
     */
    private static final int T_HELLO = 1, T_RAW_READY = 2, T_VOICE = 3, T_RELAY_PING = 4, T_BYE = 6,
            T_PEER_STATS = 7, T_CALL_STATS = 7, T_PING = 8, T_PUNCH = 9;

    /**
     * All callbacks run on the receive thread, so slow work here delays packet reading.
     */
    public interface CallEventListener {
        /** 收到对端语音帧 */
        void onVoiceFrame(byte[] payload, int seq);
        /** 中转就绪 */
        void onRelayReady();
        /** 对端已挂断 */
        void onPeerHangup();
        /** 桥推的对端质量快照（PEER_STATS）：丢包率、抖动 ms */
        void onPeerStats(int peerLoss, int peerJitterMs);
    }

    private final long callId;
    private final int userId;
    private final String remoteHost;
    private final int remotePort;
    private final String token;

    private volatile boolean running = false;
    private DatagramSocket socket;
    /** 中转是否就绪 */
    private volatile boolean relayReady = false;
    /**
     * Updated by relay readiness and by every accepted voice frame, relayed or direct; the control
     * loop re-registers when it is more than 3 s old.
     */
    private volatile long lastRelayTime = 0;
    private CallEventListener listener;
    /**
     * Pre-incremented before each send, so the first voice frame has seq 1; control frames always
     * carry seq 0.
     */
    private int sendSeq = 0;
    private Thread recvThread, ctrlThread;

    // === P2P 直连 ===
    /** 桥下发的对端直连地址（本机按此打洞 + 双发） */
    private volatile InetSocketAddress directAddr = null;
    /** 从收到的包学到的对端地址，直连建立后语音只发到这里 */
    private volatile InetSocketAddress peerAddr = null;
    /**
     * Time of the last voice or PING packet from the peer's direct IP; it drives the 8 s dual-send
     * window, the ping rate and the P2P switch.
     */
    private volatile long lastPeerTime = 0;
    /**
     * Only touched by the control thread, so it needs no volatile.
     */
    private long lastPingTime = 0;
    private volatile boolean p2pActive = false;
    /** 近 5s 直连收包时间（≥200 个才切直连） */
    private final java.util.ArrayDeque<Long> recentArrivals = new java.util.ArrayDeque<>();

    // === 收包统计（算丢包率/抖动，塞通话质量包回传桥）===
    private int lastSeq = 0, packetCount = 0, lostCount = 0;
    /**
     * jitter is a smoothed deviation from a 20 ms frame spacing, in ms.
     */
    private long lastArrival = 0, jitter = 0;
    /**
     * Zero until the relay first becomes ready; the first report goes out 2 s after that.
     */
    private long lastStatsTime = 0;

    public RelayUdpCall(String host, int port, long callId, int userId, String token) {
        this.remoteHost = host;
        this.remotePort = port;
        this.callId = callId;
        this.userId = userId;
        // A null token becomes empty, so the HELLO token field is then all padding.
        this.token = token == null ? "" : token;
    }

    public void setListener(CallEventListener l) { this.listener = l; }

    /** 建 socket + 启收发线程 */
    public void start() {
        // Calling it again while running does nothing; if the socket cannot be created, no threads
        // start.
        if (running) return;
        try {
            socket = new DatagramSocket();
            // The 500 ms receive timeout lets the receive loop notice running=false without the
            // socket being closed first.
            socket.setSoTimeout(500);
            running = true;
        } catch (Exception e) {
            android.util.Log.e("CallUdp", "UDP socket 创建失败: " + e.getMessage());
            running = false;
            return;
        }
        recvThread = new Thread(this::recvLoop, "CallUdpRecv");
        ctrlThread = new Thread(this::ctrlLoop, "CallUdpCtrl");
        recvThread.start();
        ctrlThread.start();
    }

    /**
     * Clearing running first makes both loops exit within one timeout or sleep; BYE goes only to
     * the relay, and send errors are ignored.
     */
    public void stop(boolean sendBye) {
        running = false;
        if (sendBye && socket != null && !socket.isClosed()) {
            try {
                byte[] bye = buildFrame(T_BYE, 0, null);
                socket.send(new DatagramPacket(bye, bye.length,
                        InetAddress.getByName(remoteHost), remotePort));
            } catch (Exception ignored) {}
        }
        // Closing the socket also unblocks a pending receive, which then sees running=false and
        // returns.
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        socket = null;
    }

    /** 发一帧语音负载。中转就绪才发；直连建立时只走直连，否则发中转，
     *  并在对端 8s 内有直连包时同时发到对端直连地址。 */
    public void sendVoice(byte[] opus) {
        // Frames are dropped silently until RAW_READY sets relayReady, and also while
        // re-registration has cleared it.
        if (!running || !relayReady || opus == null || opus.length == 0) return;
        try {
            byte[] pkt = buildFrame(T_VOICE, ++sendSeq, opus);
            InetSocketAddress d = directAddr;
            // With P2P active, the peer's learned address is the only target and the relay gets
            // nothing.
            if (p2pActive && peerAddr != null) {
                // 直连建立：只走直连
                socket.send(new DatagramPacket(pkt, pkt.length,
                        peerAddr.getAddress(), peerAddr.getPort()));
                return;
            }
            java.net.InetAddress dst = java.net.InetAddress.getByName(remoteHost);
            socket.send(new DatagramPacket(pkt, pkt.length, dst, remotePort));
            // Dual send: when the peer was heard on the punched IP within 8 s, the same frame also
            // goes to the punch address, so seq dedupe on the far side discards the copy that
            // arrives second.
            if (d != null && System.currentTimeMillis() - lastPeerTime < 8000) {
                socket.send(new DatagramPacket(pkt, pkt.length, d.getAddress(), d.getPort()));
            }
        } catch (Exception ignored) {}
    }

    // ====== 收包主循环：校验帧头与 callId 后分发 ======
    private void recvLoop() {
        // One 4096-byte buffer is reused for every packet, so handlers must copy out any bytes
        // they keep, as the voice payload copy does.
        byte[] buf = new byte[4096];
        DatagramPacket in = new DatagramPacket(buf, buf.length);
        while (running) {
            try {
                socket.receive(in);
            } catch (Exception timeout) {
                // Any receive error, including the timeout, loops again unless stop() has cleared
                // running.
                if (!running) return;
                continue;
            }
            int n = in.getLength();
            // Anything shorter than the 20-byte header is ignored.
            if (n < FRAME_OVERHEAD) continue;
            int magic = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
            if (magic != MAGIC || (buf[2] & 0xff) != VER) continue;
            int type = buf[3] & 0xff;
            long cid = 0;
            // Bytes 4..11 hold the big-endian call id; packets for other calls are dropped.
            for (int i = 0; i < 8; i++) cid = (cid << 8) | (buf[4 + i] & 0xff);
            if (cid != callId) continue;

            long now = System.currentTimeMillis();
            try {
            // Only a relay BYE returns false and ends this thread; a Throwable from a handler or
            // listener is logged so the loop keeps running.
            if (!handlePacket(type, in, buf, n, now)) return;
            } catch (Throwable t) {
                android.util.Log.w("CallUdp", "recv dispatch 异常(已吞掉保活): " + t);
            }
        }
    }

    /** 收包分发：按 TYPE 分流。
     *  @return false=对端 BYE，退出 recv 线程 */
    private boolean handlePacket(int type, DatagramPacket in, byte[] buf, int n, long now) {
        // Used both to accept relayed frames and to learn the peer's direct address.
        InetSocketAddress from = (InetSocketAddress) in.getSocketAddress();
        boolean relay = fromRelay(from);
        switch (type) {
            case T_VOICE: {
                // Needs more than 20 bytes, so an accepted voice frame always has at least one
                // payload byte.
                if (n > SEQ_OFS + 4) {
                    if (!relay && !fromDirect(from)) break;  // 既非中转也非对端直连地址：丢弃
                    int rseq = ((buf[16] & 0xff) << 24) | ((buf[17] & 0xff) << 16)
                            | ((buf[18] & 0xff) << 8) | (buf[19] & 0xff);
                    // Accepts only frames newer than the last one, whichever path they came by; if
                    // the direct copy of seq 42 arrives first, the relayed 42 is dropped.
                    if (lastSeq != 0 && rseq <= lastSeq) break;  // 乱序/重复包丢弃
                    // 非中转来的包：记为对端直连地址
                    if (!relay) {
                        // The full source address, port included, becomes the direct send target
                        // once P2P switches on.
                        peerAddr = from; lastPeerTime = now;
                        synchronized (recentArrivals) {
                            recentArrivals.addLast(now);  // P2P 切换判据：近 5s 计数
                        }
                    }
                    synchronized (this) {
                        // Counts the expected frames covered by this arrival, e.g. lastSeq 5 then
                        // rseq 8 adds 3 expected and 2 lost.
                        packetCount += (lastSeq == 0) ? 1 : Math.max(1, rseq - lastSeq);
                        if (lastSeq != 0 && rseq > lastSeq) lostCount += rseq - lastSeq - 1;
                    }
                    // Example: previous arrival 35 ms ago gives |35-20| = 15; the first frame
                    // gives 20. It is then smoothed as 7/8 old plus 1/8 new, so 8 and 15 give 71/8
                    // = 8.
                    long arrivalDelta = Math.abs(now - (lastArrival == 0 ? now : lastArrival) - 20);
                    jitter = (jitter == 0) ? arrivalDelta : (jitter * 7 + arrivalDelta) / 8;
                    lastArrival = now;
                    lastSeq = rseq;
                    lastRelayTime = now;
                    byte[] payload = new byte[n - FRAME_OVERHEAD];
                    System.arraycopy(buf, FRAME_OVERHEAD, payload, 0, payload.length);
                    if (listener != null) listener.onVoiceFrame(payload, rseq);
                }
                break;
            }
            case T_PEER_STATS:
                // Payload is a loss byte and a big-endian 16-bit jitter, accepted only from the
                // relay after it is ready.
                if (relay && relayReady && n >= FRAME_OVERHEAD + 3) {
                    int peerLoss = buf[FRAME_OVERHEAD] & 0xff;
                    int peerJitter = ((buf[FRAME_OVERHEAD + 1] & 0xff) << 8)
                            | (buf[FRAME_OVERHEAD + 2] & 0xff);
                    if (listener != null) listener.onPeerStats(peerLoss, peerJitter);
                }
                break;
            case T_RAW_READY:
                // Only the first RAW_READY after a (re)registration calls onRelayReady; duplicates
                // are ignored.
                if (relay && !relayReady) {
                    relayReady = true;
                    lastRelayTime = now;
                    android.util.Log.i("CallUdp", "中转就绪 call=" + callId);
                    if (listener != null) listener.onRelayReady();
                }
                break;
            case T_BYE:
                // A BYE from any source other than the relay is ignored.
                if (!relay) break;
                android.util.Log.i("CallUdp", "对端挂断 call=" + callId);
                if (listener != null) listener.onPeerHangup();
                return false;  // 退出 recv 线程
            case T_PUNCH:  // 桥下发对端直连地址：按此打洞
                // The payload is a 4-byte IPv4 address and a big-endian 2-byte port; a newer PUNCH
                // replaces the earlier target.
                if (relay && n >= FRAME_OVERHEAD + 6) try {
                    byte[] pip = new byte[4];
                    System.arraycopy(buf, FRAME_OVERHEAD, pip, 0, 4);
                    int pport = ((buf[FRAME_OVERHEAD + 4] & 0xff) << 8)
                            | (buf[FRAME_OVERHEAD + 5] & 0xff);
                    directAddr = new InetSocketAddress(java.net.InetAddress.getByAddress(pip), pport);
                    android.util.Log.i("CallUdp", "对端直连地址 "
                            + directAddr.getAddress().getHostAddress() + ":" + pport + "，开始打洞");
                } catch (Exception ignored) {}
                break;
            case T_PING:  // 对端打洞包：记下来源地址
                // Matches only by IP, so a PING from the peer's NAT on a different port still
                // updates peerAddr to that port.
                if (!fromDirect(from)) break;
                peerAddr = from;
                lastPeerTime = now;
                break;
            default: break;
        }
        return true;
    }

    /** 来源是否为中转桥地址 */
    private boolean fromRelay(InetSocketAddress from) {
        // The port must equal the relay port and the IP must match a fresh lookup of the relay
        // host, done on every packet.
        if (from == null || from.getAddress() == null || from.getPort() != remotePort) return false;
        try {
            return from.getAddress().equals(InetAddress.getByName(remoteHost));
        } catch (Exception e) {
            return false;
        }
    }

    /** 来源 IP 是否与桥下发的对端直连地址一致 */
    private boolean fromDirect(InetSocketAddress from) {
        // Reads the volatile once so a concurrent PUNCH cannot swap it between the null check and
        // the compare.
        InetSocketAddress d = directAddr;
        return from != null && d != null && d.getAddress() != null
                && d.getAddress().equals(from.getAddress());
    }

    // ====== 控制循环：HELLO/RELAY_PING/CALL_STATS 保活 + P2P 打洞/状态机 + 本地统计 ======
    private void ctrlLoop() {
        // Both start at 0 so the first HELLO goes out on the first tick.
        long lastHello = 0, lastPing = 0;
        while (running) {
            long now = System.currentTimeMillis();
            try {
                if (!relayReady) {
                    // HELLO repeats every 300 ms until RAW_READY arrives.
                    if (now - lastHello >= 300) {
                        lastHello = now;
                        // The token is UTF-8 encoded, cut to 16 bytes, or zero-padded to 16 if
                        // shorter.
                        byte[] t8 = token.getBytes("UTF-8");
                        byte[] tk = new byte[16];
                        System.arraycopy(t8, 0, tk, 0, Math.min(16, t8.length));
                        byte[] pkt = buildFrame(T_HELLO, 0, tk);
                        socket.send(new DatagramPacket(pkt, pkt.length,
                                InetAddress.getByName(remoteHost), remotePort));
                    }
                } else {
                    // 3s 没收到语音 → 重新注册中转
                    if (lastRelayTime > 0 && now - lastRelayTime > 3000) {
                        // Clearing readiness stops sendVoice, and zeroing lastHello makes a HELLO
                        // go out on the next tick.
                        relayReady = false;
                        lastHello = 0;
                        android.util.Log.w("CallUdp", "3s 无语音，重新注册中转恢复");
                    } else if (now - lastPing >= 3000) {
                        lastPing = now;
                        byte[] pkt = buildFrame(T_RELAY_PING, 0, null);
                        socket.send(new DatagramPacket(pkt, pkt.length,
                                InetAddress.getByName(remoteHost), remotePort));
                    }
                }
                // P2P 打洞保活
                if (directAddr != null) {
                    // Punch pings every 300 ms until the peer has been heard on the direct IP
                    // within 8 s, then every 2 s to keep the mapping alive.
                    int ipMs = (peerAddr != null && now - lastPeerTime < 8000) ? 2000 : 300;  // 热身300ms / 稳态2s
                    if (now - lastPingTime >= ipMs) {
                        lastPingTime = now;
                        byte[] ip = buildFrame(T_PING, 0, null);
                        socket.send(new DatagramPacket(ip, ip.length,
                                directAddr.getAddress(), directAddr.getPort()));
                    }
                }
                // Runs every 50 ms tick so switching both ways reacts within about one tick.
                updateP2pState(now);
                // Every 2 s while ready, sends loss percent and jitter for the window, then resets
                // the counters; jitter itself keeps smoothing across windows.
                if (relayReady && lastStatsTime > 0 && now - lastStatsTime >= 2000) {
                    lastStatsTime = now;
                    int lp, jt;
                    synchronized (this) {
                        // Example: 5 lost out of 100 expected gives 5; no frames in the window
                        // gives 0.
                        lp = packetCount > 0 ? (lostCount * 100 / packetCount) : 0;
                        jt = (int) Math.min(jitter, 0xFFFF);
                        packetCount = 0; lostCount = 0;
                    }
                    // Payload is loss capped at 100 and jitter as a big-endian 16-bit value capped
                    // at 0xFFFF.
                    byte[] st = buildFrame(T_CALL_STATS, 0, new byte[] {
                            (byte) Math.min(lp, 100), (byte) (jt >>> 8), (byte) jt });
                    socket.send(new DatagramPacket(st, st.length,
                            InetAddress.getByName(remoteHost), remotePort));
                } else if (relayReady && lastStatsTime == 0) {
                    lastStatsTime = now;
                }
            } catch (Exception ignored) {}
            // Sending errors above are ignored; an interrupt ends the control thread.
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
    }

    /** P2P 状态机：近 5s 直连收包 ≥200 且 3s 内有直连包则语音改走直连；
     *  直连 2s 无包则回落中转双发。 */
    private void updateP2pState(long now) {
        int arrivals;
        synchronized (recentArrivals) {
            // Keeps only arrivals from the last 5 s; the receive thread appends under the same
            // lock.
            while (!recentArrivals.isEmpty() && now - recentArrivals.peekFirst() > 5000)
                recentArrivals.pollFirst();
            arrivals = recentArrivals.size();
        }
        if (!p2pActive) {
            // 200 direct frames in 5 s is 40 per second, and the last one must be under 3 s old.
            if (peerAddr != null && now - lastPeerTime < 3000 && arrivals >= 200) {
                p2pActive = true;
                android.util.Log.i("CallUdp", "P2P 直连建立，语音改走直连（停发中转） " + peerAddr);
            }
        } else if (now - lastPeerTime > 2000) {
            p2pActive = false;
            android.util.Log.w("CallUdp", "直连静默，回落中转双发模式");
        }
    }

    // ====== 帧工具 ======
    private byte[] buildFrame(int type, int seq, byte[] payload) {
        // Header is magic, version, type, big-endian call id at 4, user id at 12 and seq at 16,
        // then the payload from byte 20.
        byte[] f = new byte[FRAME_OVERHEAD + (payload == null ? 0 : payload.length)];
        f[0] = (byte) (MAGIC >>> 8);
        f[1] = (byte) MAGIC;
        f[2] = (byte) VER;
        f[3] = (byte) type;
        writeLong(f, 4, callId);
        writeInt(f, 12, userId);
        writeInt(f, SEQ_OFS, seq);
        if (payload != null) System.arraycopy(payload, 0, f, FRAME_OVERHEAD, payload.length);
        return f;
    }

    private static void writeInt(byte[] b, int ofs, int v) {
        b[ofs] = (byte) (v >>> 24);
        b[ofs + 1] = (byte) (v >>> 16);
        b[ofs + 2] = (byte) (v >>> 8);
        b[ofs + 3] = (byte) v;
    }

    /**
     * Writes the long big-endian, most significant byte first.
     */
    private static void writeLong(byte[] b, int ofs, long v) {
        for (int i = 0; i < 8; i++) b[ofs + i] = (byte) (v >>> (56 - i * 8));
    }
}
