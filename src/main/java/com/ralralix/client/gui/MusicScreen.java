/*
 * Client screen that draws a fixed 280×260 panel with playback buttons, a progress slider, a
 * volume slider and a paged track list of six rows, and turns clicks into network payloads. init()
 * places widgets relative to leftPos/topPos, while the render and click handlers recompute the
 * same list geometry (list header at topPos+148, 12-pixel rows), so both must change together.
 * Most actions are sent only when RalraLixClient reports admin, but volume and seek are sent
 * regardless. Import runs a native file dialog on its own thread and hands each chosen file back
 * to the client thread for chunked upload.
 */
package com.ralralix.client.gui;

import com.ralralix.client.RalraLixClient;
import com.ralralix.client.audio.AudioEngine;
import com.ralralix.music.TrackInfo;
import com.ralralix.network.payload.Payloads;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * 音乐控制面板，背景、边框与曲目列表用 fill() 绘制。
 */
@Environment(EnvType.CLIENT)
public class MusicScreen extends Screen {

    private static final int WIDTH = 280;
    private static final int HEIGHT = 260;
    /**
     * Rows per page; the list area height is PAGE_SIZE * 12 = 72 pixels.
     */
    private static final int PAGE_SIZE = 6;
    /**
     * Kept as passed in and read on every frame and click, so selectedIndex and currentPage must
     * be checked against its current size.
     */
    private final List<TrackInfo> tracks;
    private final AudioEngine engine;
    private int leftPos, topPos;
    /**
     * -1 means nothing selected; skip and toggle send this value as their index, and deleteTrack
     * refuses it.
     */
    private int selectedIndex = -1;
    private int currentPage = 0;
    /**
     * Kept so the render pass can push the synced playback position into it each frame.
     */
    private ProgressSlider progressSlider;

    public MusicScreen(List<TrackInfo> tracks, AudioEngine engine) {
        super(Component.translatable("screen.ralralix.title"));
        this.tracks = tracks;
        this.engine = engine;
    }

    @Override
    protected void init() {
        super.init();
        leftPos = (this.width - WIDTH) / 2;
        // topPos is clamped to 0 so the title stays visible on short windows; leftPos is not
        // clamped and goes negative when the window is narrower than 280.
        topPos = Math.max(0, (this.height - HEIGHT) / 2);

        int btnY = topPos + 70;

        this.addRenderableWidget(Button.builder(
                Component.translatable("button.ralralix.mute"),
                b -> RalraLixClient.toggleMuted()
        ).bounds(leftPos + WIDTH - 70, topPos + 8, 60, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.translatable("button.ralralix.toggle"),
                b -> togglePlay()
        ).bounds(leftPos + 10, btnY, 80, 20).build());

        // Sends action code 4 with the current selectedIndex, which may still be -1.
        this.addRenderableWidget(Button.builder(
                Component.translatable("button.ralralix.skip"),
                b -> sendAdminAction(4)
        ).bounds(leftPos + 95, btnY, 70, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.literal("⇄"),
                b -> cyclePlayMode()
        ).bounds(leftPos + 170, btnY, 30, 20).build());

        progressSlider = new ProgressSlider(leftPos + 10, topPos + 40, 150, 20);
        this.addRenderableWidget(progressSlider);

        // The starting volume is read once here, so the slider does not follow volume changes made
        // elsewhere while the screen is open.
        this.addRenderableWidget(new VolumeSlider(leftPos + 10, topPos + 110, 150, 20,
                RalraLixClient.getVolume()));

        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                b -> this.onClose()
        ).bounds(leftPos + 10, topPos + HEIGHT - 30, 60, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.translatable("button.ralralix.import"),
                b -> importMusic()
        ).bounds(leftPos + 80, topPos + HEIGHT - 30, 60, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.translatable("button.ralralix.delete"),
                b -> deleteTrack()
        ).bounds(leftPos + 150, topPos + HEIGHT - 30, 55, 20).build());
    }

    /**
     * Fills come first so the widgets drawn by super appear over the background; text is drawn
     * after super so it lies on top of the widgets.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // 背景
        ctx.fill(leftPos, topPos, leftPos + WIDTH, topPos + HEIGHT, 0xFF181818);
        renderBorder(ctx);

        // 列表区
        int listY = topPos + 148;
        int listH = PAGE_SIZE * 12;
        ctx.fill(leftPos + 8, listY + 8, leftPos + WIDTH - 14, listY + 8 + listH, 0xFF101010);
        // 滚动条轨道
        ctx.fill(leftPos + WIDTH - 12, listY + 8, leftPos + WIDTH - 4, listY + 8 + listH, 0xFF333333);

        // 标准组件
        super.extractRenderState(ctx, mouseX, mouseY, delta);

        // 标题
        String title = RalraLixClient.isAdmin() ? "★ " + this.title.getString() : this.title.getString();
        if (RalraLixClient.isMuted()) title += " [MUTED]";
        ctx.centeredText(this.font, Component.literal(title), leftPos + WIDTH / 2, topPos + 8, 0xFFFFFFFF);

        // 当前歌曲
        TrackInfo current = RalraLixClient.getCurrentTrack();
        String info = current != null
                ? (RalraLixClient.isPlaying() ? "♪ " : "■ ") + current.displayName()
                : Component.translatable("info.ralralix.no_track").getString();
        ctx.text(this.font, info, leftPos + 10, topPos + 25, 0xFFFFFFFF, true);

        // 播放模式
        String modeName = Component.translatable(
                "info.ralralix." + RalraLixClient.getPlayMode().name()).getString();
        ctx.text(this.font, modeName, leftPos + 205, topPos + 76, 0xFF55FF55, true);

        // 进度滑块
        if (progressSlider != null && current != null) {
            long total = engine.getTotalDurationMs();
            // Fraction of the track elapsed, e.g. 30000 ms of 120000 ms gives 0.25; a total of 0
            // yields 0.0 instead of dividing by zero.
            progressSlider.setProgressValue(total > 0 ? (double) RalraLixClient.getSyncedElapsedMs() / total : 0.0);
        }

        // 列表标题 + 分页
        int totalPages = Math.max(1, (tracks.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Pulls the page back when the list has shrunk since the last frame.
        if (currentPage >= totalPages) currentPage = totalPages - 1;
        String pageInfo = "◀ Tracks (" + tracks.size() + ")  P." + (currentPage + 1) + "/" + totalPages + " ▶";
        ctx.text(this.font, pageInfo, leftPos + 10, listY, 0xFFFFFFFF);

        int start = currentPage * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE; i++) {
            int idx = start + i;
            if (idx >= tracks.size()) break;
            TrackInfo t = tracks.get(idx);
            int y = listY + 10 + i * 12;
            // current may be null here; equals then returns false, so no row is highlighted.
            boolean isCurr = t.equals(current);
            // The playing track (green) takes precedence over the selected one (yellow); numbering
            // is 1-based.
            int color = isCurr ? 0xFF55FF55 : (idx == selectedIndex ? 0xFFFFFF55 : 0xFFFFFFFF);
            ctx.text(this.font, (isCurr ? "▶ " : "  ") + (idx + 1) + ". " + t.displayName(),
                    leftPos + 12, y, color);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent evt, boolean doubled) {
        double mx = evt.x(), my = evt.y();
        int listY = topPos + 148;
        int listH = PAGE_SIZE * 12;
        int totalPages = Math.max(1, (tracks.size() + PAGE_SIZE - 1) / PAGE_SIZE);

        // 上一页
        if (my >= listY - 2 && my <= listY + 10 && mx >= leftPos + 10 && mx <= leftPos + 30 && currentPage > 0) {
            currentPage--; return true;
        }
        // 下一页
        if (my >= listY - 2 && my <= listY + 10 && mx >= leftPos + WIDTH - 30 && mx <= leftPos + WIDTH - 10 && currentPage < totalPages - 1) {
            currentPage++; return true;
        }

        // 点击歌曲
        if (mx >= leftPos + 10 && mx <= leftPos + WIDTH - 14
                && my >= listY + 10 && my < listY + 10 + listH) {
            // Row from the vertical offset, e.g. my = listY+40 gives 30/12 = 2, the third row; the
            // upper bound on my keeps the row at 0–5.
            int idx = currentPage * PAGE_SIZE + (int) ((my - listY - 10.0) / 12.0);
            if (idx >= 0 && idx < tracks.size()) {
                selectedIndex = idx;
                sendPlayAction(idx);
            }
        }
        // Reached even after a row click, so widgets still see the event.
        return super.mouseClicked(evt, doubled);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        // A positive v moves to earlier pages, and (int) truncates, so a delta under 1 does not
        // move.
        int totalPages = Math.max(1, (tracks.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Always returns true, so scrolling is consumed even when the page does not change.
        currentPage = Math.clamp(currentPage - (int) v, 0, totalPages - 1);
        return true;
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    // ═══════════════════════════════════════════════════════════
    // 网络操作
    // ═══════════════════════════════════════════════════════════

    private void togglePlay() {
        if (!RalraLixClient.isAdmin()) return;
        // Paused is checked first, so it decides the action even if isPlaying also reports true.
        if (RalraLixClient.isPaused()) {
            sendAdminAction(3);
        } else if (RalraLixClient.isPlaying()) {
            sendAdminAction(2);
        } else {
            sendAdminAction(0);
        }
    }

    private void cyclePlayMode() {
        if (!RalraLixClient.isAdmin()) return;
        // The payload carries no fields, so the next mode is not chosen on this side.
        ClientPlayNetworking.send(new Payloads.ChangeModePayload());
    }

    private void sendPlayAction(int idx) {
        if (!RalraLixClient.isAdmin()) return;
        // Uses the clicked index directly rather than selectedIndex, with seek position 0.
        ClientPlayNetworking.send(new Payloads.AdminActionPayload(0, idx, RalraLixClient.getVolume(), 0L));
    }

    private void sendAdminAction(int action) {
        if (!RalraLixClient.isAdmin()) return;
        ClientPlayNetworking.send(new Payloads.AdminActionPayload(action, selectedIndex, RalraLixClient.getVolume(), 0L));
    }

    private void sendVolumeAction(float v) {
        // The volume is applied locally before anything is sent, so the client hears the change
        // without waiting for the server.
        RalraLixClient.setVolumeLocal(v);
        ClientPlayNetworking.send(new Payloads.AdminActionPayload(5, -1, v, 0L));
        ClientPlayNetworking.send(new Payloads.AdminActionPayload(5, -1, v, 0L));
    }

    private void sendSeek(long seekMs) {
        // Index -1 and volume -1f accompany the seek position in milliseconds.
        ClientPlayNetworking.send(new Payloads.AdminActionPayload(7, -1, -1f, seekMs));
    }

    private void deleteTrack() {
        // The bounds check catches a selection left stale after the track list shrank.
        if (!RalraLixClient.isAdmin() || selectedIndex < 0 || selectedIndex >= tracks.size()) return;
        ClientPlayNetworking.send(new Payloads.AdminActionPayload(9, selectedIndex, -1f, -1L));
    }

    private void importMusic() {
        if (!RalraLixClient.isAdmin()) return;
        // The tinyfd dialog blocks until closed, so it runs off the client thread to keep
        // rendering alive.
        new Thread(() -> {
            PointerBuffer filter = PointerBuffer.allocateDirect(3);
            filter.put(MemoryUtil.memUTF8("*.ogg"));
            filter.put(MemoryUtil.memUTF8("*.wav"));
            filter.put(MemoryUtil.memUTF8("*.mp3"));
            // flip() sets the limit to the three written pointers so the dialog reads exactly
            // those patterns.
            filter.flip();
            // The last argument allows multiple selection, in which case tinyfd joins the paths
            // with '|', hence the split below.
            String result = TinyFileDialogs.tinyfd_openFileDialog("Import Music", null, filter, "Music files", true);
            // memUTF8 allocates natively, so the three filter strings are freed here.
            for (int i = 0; i < 3; i++) MemoryUtil.nmemFree(filter.get(i));
            if (result != null) {
                for (String path : result.split("\\|")) {
                    File f = new File(path);
                    // Each upload is queued onto the client thread with Minecraft.execute rather
                    // than sent from this dialog thread.
                    if (f.isFile()) Minecraft.getInstance().execute(() -> uploadFile(f));
                }
            }
        }).start();
    }

    private void uploadFile(File f) {
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            // Chunk count by ceiling division on 31744 bytes: a 100000-byte file gives 4 chunks,
            // three full and a last one of 4768 bytes; an empty file gives 0, so only the start
            // payload is sent.
            int total = (data.length + 31744 - 1) / 31744;
            // The start payload announces name, size and chunk count before any chunk, and chunks
            // are keyed by the same file name and index.
            ClientPlayNetworking.send(new Payloads.UploadStartPayload(f.getName(), data.length, total));
            for (int i = 0; i < total; i++) {
                int s = i * 31744;
                int e = Math.min(s + 31744, data.length);
                byte[] c = new byte[e - s];
                System.arraycopy(data, s, c, 0, c.length);
                ClientPlayNetworking.send(new Payloads.UploadChunkPayload(f.getName(), i, c));
            }
        } catch (Exception e) { System.err.println("[MT] Upload error: " + e.getMessage()); }
    }

    // ═══════════════════════════════════════════════════════════
    // 渲染工具
    // ═══════════════════════════════════════════════════════════

    private void renderBorder(GuiGraphicsExtractor ctx) {
        // Four 1-pixel strips along the inside edges of the panel.
        int border = 0xFF555555;
        ctx.fill(leftPos, topPos, leftPos + WIDTH, topPos + 1, border);
        ctx.fill(leftPos, topPos + HEIGHT - 1, leftPos + WIDTH, topPos + HEIGHT, border);
        ctx.fill(leftPos, topPos, leftPos + 1, topPos + HEIGHT, border);
        ctx.fill(leftPos + WIDTH - 1, topPos, leftPos + WIDTH, topPos + HEIGHT, border);
    }

    private static String formatTime(long ms) {
        // Integer division drops sub-second parts: 125900 ms becomes 125 s, shown as "2:05".
        long sec = ms / 1000;
        return String.format("%d:%02d", sec / 60, sec % 60);
    }

    // ═══════════════════════════════════════════════════════════
    // 滑块
    // ═══════════════════════════════════════════════════════════

    private class ProgressSlider extends AbstractSliderButton {
        /**
         * Its value is the fraction of the track's total duration, and its label comes only from
         * setProgressValue during rendering.
         */
        ProgressSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty(), 0.0);
        }
        @Override protected void updateMessage() {
            long total = MusicScreen.this.engine.getTotalDurationMs();
            setMessage(Component.literal(formatTime((long)(this.value * total)) + " / " + formatTime(total)));
        }
        @Override protected void applyValue() {
            // Runs on user drags only; e.g. 0.5 of 180000 ms seeks to 90000 ms.
            MusicScreen.this.sendSeek((long)(this.value * MusicScreen.this.engine.getTotalDurationMs()));
        }
        /**
         * Writing value directly skips applyValue, so per-frame updates never send a seek; the
         * value is not clamped and exceeds 1.0 if elapsed passes the total.
         */
        public void setProgressValue(double v) { this.value = v; this.updateMessage(); }
    }

    private class VolumeSlider extends AbstractSliderButton {
        VolumeSlider(int x, int y, int w, int h, double initial) {
            super(x, y, w, h, Component.empty(), initial);
            // Sets the label at construction so it shows before the first drag.
            this.updateMessage();
        }
        @Override protected void updateMessage() {
            setMessage(Component.translatable("info.ralralix.volume")
                    .append(": ")
                    .append(String.format("%d%%", (int)(this.value * 100))));
        }
        @Override protected void applyValue() {
            // Fires on each value change during a drag, sending one volume update per change.
            MusicScreen.this.sendVolumeAction((float) this.value);
        }
    }
}
