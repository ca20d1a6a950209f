/*
 * Rewrites the comp_1315 bytes of a class_8212.class_8213 entry after construction, when
 * WINDOWED_PACKETS is set and VerticalPacketContext holds a center section. The new bytes hold the
 * magic bytes and version, then method_31607, method_31605, the first section Y and the section
 * count. After them comes each section's method_38294 data for the window around that center.
 * Missing sections are replaced by an empty fallback section. Without a context, or without a
 * fallback when one is needed, the original bytes stay.
 */
package net.alreren.dynamicheight.mixin;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.minecraft.class_2540;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_8212;
import net.alreren.dynamicheight.debug.MixinDebug;
import net.alreren.dynamicheight.util.ChunkSectionUtil;
import net.alreren.dynamicheight.vertical.VerticalPacketContext;
import net.alreren.dynamicheight.vertical.VerticalStreaming;
import net.alreren.dynamicheight.vertical.ext.ChunkBiomeRegistryExt;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the biome data of a ClientboundChunksBiomesPacket entry with a windowed encoding
 * that covers only the sections within the vertical window around the packet context's
 * center section.
 */
@Mixin(class_8212.class_8213.class)
public abstract class ClientboundChunksBiomesPacketChunkBiomeDataMixin {

	@Shadow
	@Final
	@Mutable
	private byte[] comp_1315;

	/**
	 * Header bytes written before any chunk values, identifying this layout and its version.
	 */
	private static final byte MAGIC_0 = (byte)'D';
	private static final byte MAGIC_1 = (byte)'H';
	private static final byte VERSION = (byte)2;

	/**
	 * Prefers the chunk's read-only empty section via ChunkSectionSentinelExt, then one built by
	 * ChunkSectionUtil from its biome registry; returns null if neither is available.
	 */
	private static class_2826 dynamicheight$getFallbackEmptySection(class_2818 chunk) {
		if (chunk instanceof ChunkSectionSentinelExt sentinel) {
			class_2826 s = sentinel.dynamicheight$getReadOnlyEmptySection();
			if (s != null) {
				return s;
			}
		}

		// Fallback: let ChunkSectionUtil create a section from the chunk's biome registry.
		if (chunk instanceof ChunkBiomeRegistryExt biomeRegistry) {
			class_2826 sec = ChunkSectionUtil.createSection(biomeRegistry);
			if (sec != null) return sec;
		}

		return null;
	}

	@Inject(method = "<init>(Lnet/minecraft/class_2818;)V", at = @At("TAIL"))
	private void dynamicheight$windowedBiomeData(class_2818 chunk, CallbackInfo ci) {
		if (!VerticalStreaming.WINDOWED_PACKETS) return;

		Integer centerSectionY = VerticalPacketContext.centerSectionYOrNull();
		if (centerSectionY == null) {
			MixinDebug.log("encodeBiome", "skipNoContext", "chunk=(%d,%d) minY=%d height=%d",
				chunk.method_12004().field_9181, chunk.method_12004().field_9180, chunk.method_31607(), chunk.method_31605());
			return;
		}

		int minSection = chunk.method_32891();
		int maxSection = chunk.method_31597();
		int radius = VerticalStreaming.SECTION_RADIUS;
		// The window is centerSectionY ± SECTION_RADIUS clipped to the chunk's range; e.g. range
		// -4 to 19, center 1, radius 8 gives -4 to 9, 14 sections.
		int startSection = Math.max(minSection, centerSectionY - radius);
		int endSection = Math.min(maxSection, centerSectionY + radius);
		// A center outside the range inverts the clip; e.g. center 30 gives start 22 and end 19,
		// so one section at 22 is encoded, and it comes from the fallback.
		if (endSection < startSection) {
			endSection = startSection;
		}

		int sectionCount = endSection - startSection + 1;

		class_2540 buf = new class_2540(Unpooled.buffer());
		buf.method_52997(MAGIC_0);
		buf.method_52997(MAGIC_1);
		buf.method_52997(VERSION);
		buf.method_53002(chunk.method_31607());
		buf.method_53002(chunk.method_31605());
		buf.method_53002(startSection);
		buf.method_10804(sectionCount);

		class_2826[] sections = chunk.method_12006();
		// Looked up once before the loop, whether or not any section turns out to be missing.
		class_2826 fallback = dynamicheight$getFallbackEmptySection(chunk);

		for (int i = 0; i < sectionCount; i++) {
			int sectionY = startSection + i;
			class_2826 section;

			int sectionIndex = chunk.method_31603(sectionY);
			// Indices outside the section array are treated like a null entry.
			if (sectionIndex >= 0 && sectionIndex < sections.length) {
				section = sections[sectionIndex];
			} else {
				section = null;
			}

			if (section == null) {
				// Without a fallback section the window can't be encoded; keep the original data.
				if (fallback == null) {
					MixinDebug.log("encodeBiome", "abortNoFallback", "chunk=(%d,%d) sectionY=%d count=%d",
						chunk.method_12004().field_9181, chunk.method_12004().field_9180, sectionY, sectionCount);
					return;
				}
				section = fallback;
			}

			section.method_38294().method_12325(buf);
		}

		// Only reached after every section was written, so the readable bytes of the buffer
		// replace the entry's data as a whole.
		this.comp_1315 = ByteBufUtil.getBytes(buf);
		MixinDebug.log("encodeBiome", "encodeWindow", "chunk=(%d,%d) center=%d start=%d end=%d count=%d",
			chunk.method_12004().field_9181, chunk.method_12004().field_9180, centerSectionY, startSection, endSection, sectionCount);
	}

}
