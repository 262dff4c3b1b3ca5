package br.com.lanlelio.smartcanvas.models.cards.base.collections;

import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The content blocks of a card, in the order the card lists them.
 */
public class BlocksContent extends ArrayList<BlockContent> implements Serializable {
	private static final long serialVersionUID = -3412870297245719160L;
}
