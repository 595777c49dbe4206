package com.obvilio.render;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 
 * 游戏数据存盘
 * 
 */
public final class RecordData
{
	private RecordData()
	{
	}

	/**
	 * 初始化 RecordData 并从记录仓读档
	 * 
	 * @param recordName
	 *            存盘名
	 * @param action
	 *            未使用
	 * @return 返回一个有效的 recordData，记录仓为空时数据是新建的
	 */
	public static RecordData open(final String recordName, final int action)
	{
		final RecordData data = new RecordData();

		data.headerSize = 23;
		data.header = new byte[data.headerSize];
		data.states = new byte[50];
		data.records = new byte[1300];
		data.timers = new byte[400];
		data.items = new byte[300];
		data.tiles = new byte[300];
		data.flags = new byte[50];
		// Clearing before the read leaves default values wherever the store is empty or lacks a
		// record. items is never cleared, so it starts as zeros from its new array.
		data.clear();
		data.recordName = recordName;
		data.sync(0);
		return data;
	}

	/**
	 * 同步存盘
	 * 
	 * @param op
	 *            0 从记录仓读到内存；1 从内存写到记录仓；2 重置后写到记录仓
	 */
	private void sync(int op)
	{
		int recordId;

		try
		{
			// A reset clears memory and then takes the write path.
			if (op == 2)
			{
				clear();
				op = 1;
			}

			RecordStore store = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration enumerator = store.enumerateRecords(null, null, false);

			// 记录仓为空
			if (!enumerator.hasNextElement())
			{
				switch (op)
				{
				case 0:
					clear();
					break;

				case 1:
				{
					// 按记录编号 1~7 的顺序新增记录
					for (int i = 0; i < 7; i++)
					{
						// The read and update branches map IDs 1 to 7 to header, states, records,
						// timers, items, tiles and flags. The add order here must match that
						// mapping.
						switch (i)
						{
						case 0:
							store.addRecord(header, 0, header.length);
							break;

						case 1:
							store.addRecord(states, 0, states.length);
							break;

						case 2:
							store.addRecord(records, 0, records.length);
							break;

						case 3:
							store.addRecord(timers, 0, timers.length);
							break;

						case 4:
							store.addRecord(items, 0, items.length);
							break;

						case 5:
							store.addRecord(tiles, 0, tiles.length);
							break;

						case 6:
							store.addRecord(flags, 0, flags.length);
							break;
						}
					}
				}
					break;
				}
			} else
			{
				switch (op)
				{
				case 0:
				{
					while (enumerator.hasNextElement())
					{
						// IDs outside 1 to 7 are ignored. A missing ID leaves that array at its
						// cleared value, and a loaded array takes the stored length, not the size
						// set in open.
						recordId = enumerator.nextRecordId();

						switch (recordId)
						{
						case 1:
							header = store.getRecord(recordId);
							break;

						case 2:
							states = store.getRecord(recordId);
							break;

						case 3:
							records = store.getRecord(recordId);
							break;

						case 4:
							timers = store.getRecord(recordId);
							break;

						case 5:
							items = store.getRecord(recordId);
							break;

						case 6:
							tiles = store.getRecord(recordId);
							break;

						case 7:
							flags = store.getRecord(recordId);
							break;
						}
					}
				}
					break;

				case 1:
				{
					while (enumerator.hasNextElement())
					{
						// Only IDs already present are rewritten, so a store missing some of the
						// seven never gains them.
						recordId = enumerator.nextRecordId();

						switch (recordId)
						{
						case 1:
							store.setRecord(recordId, header, 0, header.length);
							break;

						case 2:
							store.setRecord(recordId, states, 0, states.length);
							break;

						case 3:
							store.setRecord(recordId, records, 0, records.length);
							break;

						case 4:
							store.setRecord(recordId, timers, 0, timers.length);
							break;

						case 5:
							store.setRecord(recordId, items, 0, items.length);
							break;

						case 6:
							store.setRecord(recordId, tiles, 0, tiles.length);
							break;

						case 7:
							store.setRecord(recordId, flags, 0, flags.length);
							break;
						}
					}
				}
					break;
				}
			}
			
			enumerator.destroy();
			store.closeRecordStore();

		} catch (Exception e)
		{
			// Failures are only printed, so callers cannot tell that a load or save failed, and
			// loaded data may be partial.
			e.printStackTrace();
		}
	}

	/**
	 * 读取头结点
	 * 
	 * @param offset
	 *            偏移
	 * @param len
	 *            字节数
	 */
	public final int readHeader(final int offset, final int len)
	{
		return ResourceLoader.readValue(header, offset, len);
	}

	/**
	 * 读取状态
	 * 
	 * @param stateId
	 *            状态编号
	 * @param len
	 *            字节数
	 */
	public final int readState(final int stateId, final int len)
	{
		return ResourceLoader.readValue(states, stateId, len);
	}

	/**
	 * 读取标志（1 字节）
	 * 
	 * @param flagId
	 *            标志编号
	 */
	public final int readFlag(final int flagId, final int unused)
	{
		return ResourceLoader.readValue(flags, flagId, 1);
	}

	/**
	 * 读取计时器
	 * 
	 * @param timerId
	 *            计时器编号
	 * @param len
	 *            字节数
	 */
	public final int readTimer(final int timerId, final int len)
	{
		return ResourceLoader.readValue(timers, timerId, len);
	}

	/**
	 * 重置存盘记录
	 * 
	 */
	public final void resetAndSave()
	{
		// 重置存盘记录为游戏初始状态
		sync(2);
	}

	/**
	 * 保存存盘记录
	 * 
	 */
	public final void save()
	{
		sync(1);
	}

	/**
	 * 清空 recordData（道具数据除外）
	 * 
	 */
	public final void clear()
	{
		// items is left untouched, so resetAndSave keeps item counts. Only headerSize bytes of
		// header are cleared.
		int i;

		// header
		for (i = 0; i < headerSize; i++)
			header[i] = 0;

		// status
		for (i = 0; i < states.length; i++)
		{
			// The first 10 state bytes reset to 0 and the rest to 0xff. tiles also resets to 0xff,
			// as resetTiles does.
			if (i < 0x0a)
				states[i] = 0;
			else
				states[i] = (byte) 0xff;
		}

		// record
		for (i = 0; i < records.length; i++)
			records[i] = 0;

		// timers
		for (i = 0; i < timers.length; i++)
			timers[i] = 0;

		// tiles
		for (i = 0; i < tiles.length; i++)
			tiles[i] = (byte) 0xff;

		// flags
		for (i = 0; i < flags.length; i++)
			flags[i] = 0;
	}

	/**
	 * 写入标志
	 * 
	 * @param flagId
	 *            标志编号
	 * @param size
	 *            长度（未使用，总是 1 字节）
	 * @param value
	 *            值
	 */
	public final void writeFlag(int flagId, final int size, int value)
	{
		for (int i = 0; i < 1; i++)
		{
			// Only the low byte is kept, so 300 stores 44; size is ignored.
			flags[flagId] = (byte) value;
		}
	}

	/**
	 * 写入头结点
	 * 
	 * @param offset
	 *            偏移
	 * @param size
	 *            字节数
	 * @param value
	 *            值（低字节在前）
	 */
	public final void writeHeader(int offset, final int size, int value)
	{
		// Values are stored low byte first: size 3 with 0x012345 stores 45, 23, 01. The unsigned
		// shift makes any bytes past the fourth zero. Offsets count bytes, so a 2-byte value at
		// offset also uses offset+1.
		for (int i = 0; i < size; i++)
		{
			header[offset + i] = (byte) value;
			value = value >>> 8;
		}
	}

	/**
	 * 写入当前场景经过的走地格
	 * 
	 * @param mapId
	 *            场景
	 * @param size
	 *            大小（未使用，总是 1 字节）
	 * @param value
	 *            是否经过
	 */
	public final void writeTile(final int mapId, final int size, int value)
	{
		for (int i = 0; i < 1; i++)
		{
			tiles[mapId] = (byte) value;
		}
	}

	/**
	 * 读取当前场景经过的走地格
	 * 
	 * @param mapId
	 *            场景
	 */
	public final int readTile(final int mapId, final int unused)
	{
		return ResourceLoader.readValue(tiles, mapId, 1);
	}

	/**
	 * 写入状态
	 * 
	 * @param stateId
	 *            状态编号
	 * @param size
	 *            字节数
	 * @param value
	 *            值（低字节在前）
	 */
	public final void writeState(int stateId, final int size, int value)
	{
		for (int i = 0; i < size; i++)
		{
			// Ids are byte offsets, so a 2-byte state at 4 covers bytes 4 and 5 and overlaps id 5.
			states[stateId + i] = (byte) value;
			value = value >>> 8;
		}
	}

	/**
	 * 读取记录分数（2 字节）
	 * 
	 * @param idx
	 *            偏移
	 */
	public final int readRecord(final int idx, final int unused)
	{
		return ResourceLoader.readValue(records, idx, 2);
	}

	/**
	 * 读取道具数目
	 * 
	 * @param itemId
	 *            道具编号
	 * @param len
	 *            字节数
	 */
	public final int readItem(final int itemId, final int len)
	{
		return ResourceLoader.readValue(items, itemId, len);
	}

	/**
	 * 写入记录分数（2 字节）
	 * 
	 * @param idx
	 *            偏移
	 * @param unused
	 * @param value
	 *            值（低字节在前）
	 */
	public final void writeRecord(final int idx, final int unused, int value)
	{
		for (int i = 0; i < 2; i++)
		{
			// This always writes two bytes: 0x1234 gives records[idx]=0x34 and
			// records[idx+1]=0x12, so idx must be below records.length - 1.
			records[idx + i] = (byte) value;
			value = value >>> 8;
		}
	}

	/**
	 * 写入计时器
	 * 
	 * @param timerId
	 *            计时器编号
	 * @param size
	 *            字节数
	 * @param value
	 *            值（低字节在前）
	 */
	public final void writeTimer(final int timerId, final int size, int value)
	{
		for (int i = 0; i < size; i++)
		{
			timers[timerId + i] = (byte) value;
			value = value >>> 8;
		}
	}

	/**
	 * 写入道具数目
	 * 
	 * @param itemId
	 *            道具编号
	 * @param size
	 *            字节数
	 * @param value
	 *            值（低字节在前）
	 */
	public final void writeItem(final int itemId, final int size, int value)
	{
		for (int i = 0; i < size; i++)
		{
			items[itemId + i] = (byte) value;
			value = value >>> 8;
		}
	}

	/**
	 * 重置走地格
	 * 
	 */
	public final void resetTiles()
	{
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = (byte) 0xff;
	}

	private byte[] header;
	private int headerSize;
	private byte[] states;
	private byte[] tiles;
	private byte[] records;
	private String recordName;
	private byte[] timers;
	private byte[] items;
	private byte[] flags;

}
