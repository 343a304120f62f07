/**
 * A collection of items and labels, read back as a plain Object array.
 */
public interface DataCollection {
	/**
	 * 转换为数据集
	 */
    Object[] getItems();
 
    void addItem(Object item);
 
    /**
	 * 添加标签
	 * @param label
	 */
	void addLabel(String label);
}
