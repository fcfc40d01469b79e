import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Timer job. It downloads the map only while cacheBytes is null and the traffic layer on every run,
 * then draws both onto mapImage.
 */
public final class TrafficTask extends TimerTask
{
	public Traffic traffic;

	public TrafficTask(Traffic traffic)
	{
		this.traffic = traffic;
	}

	@Override
	public final void run()
	{
		HttpConnection connection = null;

		// busy lets the settings command wait for this run. It is cleared last, after the
		// repaint.
		traffic.busy = true;
		// The flags are reset so the status shows only this run's outcome.
		traffic.updating = true;
		traffic.loadError = false;
		traffic.outOfMemory = false;
		traffic.canvas.repaint();

		// загрузка кэша
		try
		{
			// если кэша нет, то загружаем карту
			// кэш удаляется, если размер картинки неправильный
			if (traffic.cacheBytes == null)
			{
				// получение подключения
				if ((connection = (HttpConnection) Connector.open("http://01.maps.yandex.ru/images/msk-probki/" + Long.toString(Traffic.widths[traffic.sizeChoice.getSelectedIndex()]) + "/03/V24h0AALwlAAAAAAAA..png")).getResponseCode() == HttpConnection.HTTP_OK)
				{
					// получение содержимого
					InputStream inputStream;
					inputStream = connection.openInputStream();
					// создание переменной вывода как буфера
					// буфер позволяет увеличивать размер для записи
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					// побайтовое чтение потока в буфер
					int next;
					while ((next = inputStream.read()) != -1)
						buffer.write(next);
					inputStream.close();
					connection.close();
					// создание массива байтов из картинки
					traffic.cacheBytes = buffer.toByteArray();
					buffer.close();
				}
				else
					traffic.loadError = true;
				connection.close();
			}
			// получение подключения
			if ((connection = (HttpConnection) Connector.open("http://01.maps.yandex.ru/images/msk-probki/" + Long.toString(Traffic.widths[traffic.sizeChoice.getSelectedIndex()]) + "/03/V24h0AALwlAAA=.traffic..png")).getResponseCode() == HttpConnection.HTTP_OK)
			{
				// для телефонов без поля изменения
				long lastModified = 0;
				// getLastModified may throw. A value of 0 means unknown and forces a download.
				try
				{
					lastModified = connection.getLastModified();
				}
				catch (IOException e)
				{ }
				// если кэша нет, если нет нужного поля, или если поле новее сохранённого
				if (traffic.trafficBytes == null || lastModified == 0 || lastModified > traffic.lastModified)
				{
					// получение содержимого
					InputStream inputStream;
					// The body is read only when there is no traffic cache, the header is missing,
					// or the header is newer than the stored value.
					inputStream = connection.openInputStream();
					// создание переменной вывода как буфера
					// буфер позволяет увеличивать размер для записи
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					// побайтовое чтение потока в буфер
					int next;
					while ((next = inputStream.read()) != -1)
						buffer.write(next);
					inputStream.close();
					connection.close();
					// создание массива байтов из картинки
					traffic.trafficBytes = buffer.toByteArray();
					buffer.close();
					// сохранение поля изменения
					traffic.lastModified = lastModified;
				}
			}
			else
			{
				// очистка всех кэшей при ошибочном ответе
				traffic.loadError = true;
				// A non-OK traffic response clears both caches, so the next run downloads the map
				// again.
				traffic.cacheBytes = null;
				traffic.trafficBytes = null;
			}
		}
		catch (IOException ex)
		{
			traffic.loadError = true;
		}
		catch (SecurityException e)
		{
			traffic.loadError = true;
		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory while downloading is shown as a connection error. outOfMemory
			// is set only by the drawing step.
			traffic.loadError = true;
		}
		finally
		{
			// закрытие подключения при любом исходе
			try
			{
				if (connection != null)
					connection.close();
			}
			catch (IOException e)
			{ }
		}

		// объединение
		try
		{
			// создание общей картинки
			if (traffic.mapImage == null)
			{
				// Created once per size, and Back clears it when the size changes. The offsets are
				// centred only when it is created.
				traffic.mapImage = Image.createImage(Traffic.widths[traffic.sizeChoice.getSelectedIndex()], Traffic.heights[traffic.sizeChoice.getSelectedIndex()]);
				traffic.offsetX = traffic.canvas.getWidth() / 2;
				traffic.offsetY = traffic.canvas.getHeight() / 2;
			}
			// The map is drawn first and the traffic layer over it, so each run covers the
			// previous traffic drawing.
			Graphics gr = traffic.mapImage.getGraphics();
			// если есть кэш карты
			if (traffic.cacheBytes != null)
				gr.drawImage(Image.createImage(traffic.cacheBytes, 0, traffic.cacheBytes.length), 0, 0, Graphics.TOP | Graphics.LEFT);
			// если есть кэш пробок
			if (traffic.trafficBytes != null)
				gr.drawImage(Image.createImage(traffic.trafficBytes, 0, traffic.trafficBytes.length), 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		catch (OutOfMemoryError e)
		{
			traffic.outOfMemory = true;
		}
		traffic.updating = false;
		traffic.canvas.repaint();
		traffic.busy = false;
	}
}
