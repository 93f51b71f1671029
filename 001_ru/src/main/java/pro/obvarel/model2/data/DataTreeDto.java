/*
 * Models key/value data arranged as a tree, with an optional top-level main element and a root
 * TreeItem. Each node carries an optional code, item, content block and list of children. Trees
 * are built bottom-up, because each TreeItem takes its finished children in its constructor and
 * checks them there. All fields are final and are returned as-is by the getters.
 */
package pro.obvarel.model2.data;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import pro.obvarel.util.Preconditions;

import proguard.annotation.Keep;

@Schema(description = "Набор данных формата ключ->значение, выстроенных в виде дерева")
@Keep
public class DataTreeDto {
	@Schema( description = "Основной, необязательный базовый элемент" )
	@SerializedName( value = "main" )
	private final DataMoleculeDto main;
	@Schema( description = "Корневой элемент дерева" )
	@SerializedName( value = "root" )
	private final TreeItem root;

	public DataTreeDto( DataMoleculeDto main, TreeItem root ) {
		// main is required only when no root is given
		Preconditions.checkState( root == null, main, "main" );
		this.main = main;
		this.root = root;
	}

	public DataMoleculeDto getMain() {
		return main;
	}

	public TreeItem getRoot() {
		return root;
	}

	@Override
	public String toString() {
		return "DataTreeDto(main=" + this.getMain() + ", root=" + this.getRoot() + ")";
	}

	@Keep
	public static class TreeItem {
		@Schema( description = "Код элемента дерева" )
		@SerializedName( value = "code" )
		private final String code;
		@Schema( description = "Элемент ветви дерева" )
		@SerializedName( value = "item" )
		private final DataMoleculeDto item;
		@Schema( description = "Набор данных узла" )
		@SerializedName( value = "content" )
		private final DataBodyDto content;
		@Schema( description = "Дочерние элементы дерева (список TreeItem)" )
		@SerializedName( value = "childs" )
		private final List<TreeItem> childs;

		/**
		 * This constructor sets neither code nor content, so it needs either an item or a
		 * non-empty child list.
		 */
		public TreeItem( DataMoleculeDto item, List<TreeItem> childs ) {
			this( null, item, null, childs );
		}

		public TreeItem( String code, DataMoleculeDto item, DataBodyDto content, List<TreeItem> childs ) {
			// A node with no item, no content and a null or empty child list is refused, for
			// example new TreeItem(null, emptyList). An empty list is accepted when item or
			// content is set.
			if( content == null && item == null && ( childs == null || childs.isEmpty() ) )
				throw new IllegalArgumentException( "Item or childs or content must be set" );
			// Only direct children are checked for null. Deeper levels were checked when those
			// children were constructed.
			if( childs != null )
				for( TreeItem child : childs ) if( child == null ) throw new IllegalArgumentException( "Childs contain null value" );
			this.code = code;
			this.item = item;
			this.content = content;
			this.childs = childs;
		}

		public String getCode() {
			return code;
		}

		public DataMoleculeDto getItem() {
			return item;
		}

		public DataBodyDto getContent() {
			return content;
		}

		public List<TreeItem> getChilds() {
			return childs;
		}

//==== to string ========================================================================================
		@Override
		public String toString() {
			return "DataTreeDto.TreeItem(code=" + this.getCode() + ", item=" + this.getItem() + ", content=" + this.getContent() + ", childs=" +
					this.getChilds() + ")";
		}
	}
}
