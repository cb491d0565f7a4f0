/** The base that GameTables extends. It holds nothing of its own. */
public class BaseTables {
}
