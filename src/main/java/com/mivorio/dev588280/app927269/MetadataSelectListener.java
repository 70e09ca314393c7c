/*
 * Passes a metadata fetch result for one item back to its owning Audio492677: a selection is
 * applied to that item, while an error's text is stored only for two result codes.
 */
package com.mivorio.dev588280.app927269;

final class MetadataSelectListener implements MetadataFetchTask.FileSelectListener {

	final Audio492677 owner;
	final AudioItem item;

	MetadataSelectListener(Audio492677 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onSelected(ShoutcastInfo info) {
		owner.applyMetadata(item, info);
	}

	@Override
	public final void onError(String data, int reason) {
		// only these two result codes keep the text
		if (reason == -3 || reason == -1) {
			owner.metadataErrorText = data;
		}
	}

}
