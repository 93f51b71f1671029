package ru.torteza.module.utils.managerpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.reference.adv.Movie;

public final class PlaylistBuilder {

	/**
	 * One day in milliseconds (86,400,000), small enough for int arithmetic. Playlist ranges are
	 * inclusive whole days, so a neighbouring range starts one DAY_MILLIS after the previous one
	 * ends.
	 */
	private static final long DAY_MILLIS = 1000 * 60 * 60 * 24;

	/**
	 * Создает массив расписаний из списка уникальных роликов
	 * 
	 * @param movies
	 * @param log
	 * @return ArrayList<PlayList> массив расписаний
	 */
	public static ArrayList<PlayList> createPlaylists(Movie[] movies, Logger log) {
		if (log != null) {
			log.info("Создание плейлистов");
		}
		ArrayList<PlayList> pls = new ArrayList<PlayList>();
		// A null array still yields a list holding the default playlist, so callers always get at
		// least one entry.
		if (movies == null) {
			if (log != null) {
				log.info("Массив мувиков пуст, добавляю дефолтный плейлист, возвращаю результат");
			}
			pls.add(createDefault());
			return pls;
		}
		// Создаем массив уникальных муваков (игнорируем все дубли)
		ArrayList<Movie> uniqueMovies = new ArrayList<Movie>();
		for (Movie movie : movies) {
			boolean isUnique = true;
			for (Movie uniqueMovie : uniqueMovies) {
				// Movies count as duplicates when both begin and end match, with null matching
				// only null. Other fields are not compared, so only the first movie with each date
				// pair shapes the schedule.
				if (((uniqueMovie.getBegin() == null && movie.getBegin() == null) || (uniqueMovie.getBegin() != null && uniqueMovie
						.getBegin().equals(movie.getBegin())))
						&& ((uniqueMovie.getEnd() == null && movie.getEnd() == null) || (uniqueMovie.getEnd() != null && uniqueMovie
								.getEnd().equals(movie.getEnd())))) {
					isUnique = false;
					break;
				}
			}
			if (isUnique) {
				uniqueMovies.add(movie);
			}
		}
		// Формируем расписание по списку уникальных муваков
		for (Movie movie : uniqueMovies) {
			insertMovie(movie, pls);
		}
		if (log != null) {
			log.info("Создание плейлистов завершено, добавляю дефолтный плейлист");
		}
		// The default playlist is always appended last, after every dated playlist.
		pls.add(createDefault());
		return pls;
	}

	/* Внутренние методы */

	/**
	 * Включает видеоролик в существующие и создаваемые плейлисты
	 * 
	 * @param movie
	 * @param pls
	 */
	private static void insertMovie(Movie movie, ArrayList<PlayList> pls) {
		// Dated playlists are kept sorted by start date and never overlap. A null begin sorts
		// before any date, and a null end means open-ended.
		if (movie == null) {
			return;
		}
		// The work is done on a copy, because the helpers below move its begin forward while
		// cutting off parts that are already scheduled.
		Movie tail = new Movie();
		tail.setBegin(movie.getBegin());
		tail.setEnd(movie.getEnd());
		if (pls.isEmpty()) {
			// При пустом наборе плейлистов добавляем новый и возвращаемся
			pls.add(new PlayList(tail.getBegin(), tail.getEnd(), false));
			return;
		}
		// Включаем tail в набор
		while (true) {
			// Если уже есть плейлист с такими же границами, завершаем работу
			boolean isAlreadyInptPlaylist = false;
			for (PlayList pl : pls) {
				if (((pl.getStartDate() == null && tail.getBegin() == null) || (pl.getStartDate() != null && pl
						.getStartDate().equals(tail.getBegin())))
						&& ((pl.getEndDate() == null && tail.getEnd() == null) || (pl.getEndDate() != null && pl
								.getEndDate().equals(tail.getEnd())))) {
					isAlreadyInptPlaylist = true;
					break;
				}
			}
			if (isAlreadyInptPlaylist) {
				return;
			}
			// Если tail перекрывается интервалами, завершаем работу
			if (coversFrom(tail, pls, 0)) {
				return;
			}
			// Иначе добавляем tail в начало, в конец или в промежуток набора
			PlayList first = pls.get(0);
			// A null tail begin comes before any dated first playlist, so that tail goes to the
			// front.
			if (first.getStartDate() != null && (tail.getBegin() == null || first.getStartDate().after(tail.getBegin()))) {
				tail = insertAtStart(tail, pls);
				if (tail == null) {
					return;
				}
				continue;
			}
			PlayList last = pls.get(pls.size() - 1);
			// A tail that starts after the last playlist's end fits wholly after it, so it is
			// appended and the loop ends.
			if (last.getEndDate() != null && (tail.getBegin() != null && last.getEndDate().before(tail.getBegin()))) {
				appendMovie(tail, pls);
				return;
			}
			tail = insertIntoGap(tail, pls);
			if (tail == null) {
				return;
			}
		}
	}

	/**
	 * Проверяет, что хотя бы один существующий плейлист полностью перекрывает tail
	 * 
	 * @param tail
	 *            - хвост файла, который нужно включить в плейлист
	 * @param pls
	 *            - набор плейлистов
	 * @param startIndex
	 *            - с какого плейлиста начать проверку
	 * @return true, если нет участков, выходящих за границы существующего расписания
	 */
	private static boolean coversFrom(Movie tail, ArrayList<PlayList> pls, int startIndex) {
		// Starting at startIndex, the tail's begin must line up with a playlist start. Each
		// matched playlist moves the begin to the day after its end. Example: playlists [1..5] and
		// [6..10] with tail [1..10] give a match at 1, then begin 6, a match at 6 and an equal
		// end, so the result is true.
		for (int i = startIndex; i < pls.size(); i++) {
			PlayList pl = pls.get(i);
			if ((pl.getStartDate() == null && tail.getBegin() == null)
					|| (pl.getStartDate() != null && pl.getStartDate().equals(tail.getBegin()))) {

				if ((pl.getEndDate() == null && tail.getEnd() == null)
						|| (pl.getEndDate() != null && pl.getEndDate().equals(tail.getEnd()))) {
					return true;
				}
				if (pl.getEndDate() == null || (tail.getEnd() != null && pl.getEndDate().after(tail.getEnd()))) {
					return false;
				}
				tail.setBegin(new Date(pl.getEndDate().getTime() + DAY_MILLIS));
				return coversFrom(tail, pls, i + 1);
			}
			// A playlist starting on or after the tail's begin leaves that begin uncovered.
			if (pl.getStartDate() != null && (tail.getBegin() == null || !pl.getStartDate().before(tail.getBegin()))) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Вставляет tail в начало расписания, не включая интервалы
	 * 
	 * @param tail
	 * @param pls
	 * @return остаток хвоста или null, если хвост вставлен целиком
	 */
	private static Movie insertAtStart(Movie tail, ArrayList<PlayList> pls) {
		PlayList first = pls.get(0);
		if (tail.getEnd() == null || (first.getStartDate().before(tail.getEnd()))
				|| first.getStartDate().equals(tail.getEnd())) {
			// Хвост заходит на первый плейлист: добавляем в начало участок до его начала
			pls.add(0, new PlayList(tail.getBegin(), new Date(first.getStartDate().getTime() - DAY_MILLIS), false));
			// Вырезаем из хвоста левый участок, который заполнили плейлистом
			tail.setBegin(first.getStartDate());
		} else {
			pls.add(0, new PlayList(tail.getBegin(), tail.getEnd(), false));
			// Весь хвост поместился левее границы первого плейлиста
			tail = null;
		}
		return tail;
	}

	/**
	 * Вставляет tail в ближайший подходящий интервал, включая интервалы
	 * 
	 * @param tail
	 * @param pls
	 * @return остаток хвоста или null, если хвост вставлен целиком
	 */
	private static Movie insertIntoGap(Movie tail, ArrayList<PlayList> pls) {
		// Ищем плейлисты, которые можно включить
		PlayList equalsPL = null;
		PlayList beforePL = null;
		// equalsPL is the first playlist with the same start. beforePL is the last one starting
		// earlier, which relies on the sorted order.
		for (PlayList pl : pls) {
			// Выбираем у кого начало равно началу хвоста или до начала хвоста
			if ((pl.getStartDate() == null && tail.getBegin() == null)
					|| (pl.getStartDate() != null && pl.getStartDate().equals(tail.getBegin()))) {
				equalsPL = pl;
				break;
			} else if (pl.getStartDate() == null || (tail.getBegin() != null && pl.getStartDate().before(tail.getBegin()))) {
				beforePL = pl;
			}
		}
		if (equalsPL != null) {
			// Начало tail равно началу себе равному плейлисту
			if ((equalsPL.getEndDate() != null)
					&& (tail.getEnd() == null || equalsPL.getEndDate().before(tail.getEnd()))) {
				// Если есть свободная часть, вырезаем ее из tail и продолжаем обработку
				tail.setBegin(new Date(equalsPL.getEndDate().getTime() + DAY_MILLIS));
				return tail;
			} else {
				// Tail заканчивается внутри плейлиста: делим плейлист по концу хвоста
				int idx = pls.indexOf(equalsPL);
				pls.remove(equalsPL);
				// Splitting at the tail's end keeps every later movie boundary on a playlist edge.
				pls.add(idx, new PlayList(equalsPL.getStartDate(), tail.getEnd(), false));
				pls.add(idx + 1, new PlayList(new Date(tail.getEnd().getTime() + DAY_MILLIS), equalsPL.getEndDate(), false));
				return null;
			}
		} else {
			if (beforePL != null) {
				// Найден плейлист, начинающийся раньше хвоста
				int idx = pls.indexOf(beforePL);
				// beforePL ends before the tail starts, so the tail lies in the gap up to the next
				// playlist.
				if ((beforePL.getEndDate() != null && tail.getBegin() != null && beforePL.getEndDate().before(tail.getBegin()))) {
					PlayList afterLast = pls.get(idx + 1);
					if (tail.getEnd() != null && afterLast.getStartDate().after(tail.getEnd())) {
						pls.add(idx + 1, new PlayList(tail.getBegin(), tail.getEnd(), false));
						return null;
					} else if (tail.getEnd() == null || afterLast.getStartDate().equals(tail.getEnd())
							|| afterLast.getStartDate().before(tail.getEnd())) {
						pls.remove(afterLast);
						// The gap part runs up to the day before afterLast starts, and afterLast
						// is put back after it.
						pls.add(idx + 1, new PlayList(tail.getBegin(), new Date(afterLast.getStartDate().getTime() - DAY_MILLIS),
								false));
						if ((afterLast.getEndDate() == null && tail.getEnd() == null)
								|| (afterLast.getEndDate() != null && afterLast.getEndDate().equals(tail.getEnd()))) {
							pls.add(idx + 2, new PlayList(afterLast.getStartDate(), afterLast.getEndDate(), false));
							return null;
						} else if (afterLast.getEndDate() != null
								&& (tail.getEnd() == null || !afterLast.getEndDate().after(tail.getEnd()))) {
							pls.add(idx + 2, new PlayList(afterLast.getStartDate(), afterLast.getEndDate(), false));
							tail.setBegin(new Date(afterLast.getEndDate().getTime() + DAY_MILLIS));
							return tail;
						} else {
							pls.add(idx + 2, new PlayList(afterLast.getStartDate(), tail.getEnd(), false));
							pls.add(idx + 3, new PlayList(new Date(tail.getEnd().getTime() + DAY_MILLIS), afterLast.getEndDate(),
									false));
							return null;
						}
					}
				} else {
					// The tail starts inside beforePL. Its left part is kept, and the rest is
					// split at the tail's bounds.
					pls.remove(beforePL);
					if (tail.getEnd() != null && (beforePL.getEndDate() == null || tail.getEnd().before(beforePL.getEndDate()))) {
						pls.add(idx, new PlayList(beforePL.getStartDate(), new Date(tail.getBegin().getTime() - DAY_MILLIS),
								false));
						pls.add(idx + 1, new PlayList(tail.getBegin(), tail.getEnd(), false));
						pls.add(idx + 2, new PlayList(new Date(tail.getEnd().getTime() + DAY_MILLIS), beforePL.getEndDate(),
								false));
						return null;
					} else if ((beforePL.getEndDate() == null && tail.getEnd() == null)
							|| (beforePL.getEndDate() != null && beforePL.getEndDate().equals(tail.getEnd()))) {
						pls.add(idx, new PlayList(beforePL.getStartDate(), new Date(tail.getBegin().getTime() - DAY_MILLIS),
								false));
						pls.add(idx + 1, new PlayList(tail.getBegin(), tail.getEnd(), false));
						return null;
					} else {
						pls.add(idx, new PlayList(beforePL.getStartDate(), new Date(tail.getBegin().getTime() - DAY_MILLIS),
								false));
						pls.add(idx + 1, new PlayList(tail.getBegin(), beforePL.getEndDate(), false));
						tail.setBegin(new Date(beforePL.getEndDate().getTime() + DAY_MILLIS));
						return tail;
					}
				}
			}
		}
		return tail;
	}

	/**
	 * Добавляет tail в конец расписания
	 * 
	 * @param tail
	 * @param pls
	 * @return null
	 */
	private static Movie appendMovie(Movie tail, ArrayList<PlayList> pls) {
		pls.add(pls.size(), new PlayList(tail.getBegin(), tail.getEnd(), false));
		return null;
	}

	/**
	 * Заполняет все созданные плейлисты роликами
	 * 
	 * @param pls
	 * @param movies
	 */
	public static void fillPlaylists(ArrayList<PlayList> pls, Movie[] movies, Logger log) {
		if (log != null) {
			log.info("Заполняю плейлисты");
		}
		for (Movie movie : movies) {
			for (PlayList pl : pls) {
				// The default playlist is filled only by createDefault.
				if (pl.isDefault()) {
					continue;
				}
				// Проверяем, включается ли ролик в текущий плейлист
				if ((pl.getStartDate() != null || movie.getBegin() == null)
						&& (pl.getStartDate() == null || movie.getBegin() == null || !movie.getBegin()
								.after(pl.getStartDate()))) {
					if ((pl.getEndDate() == null && movie.getEnd() != null)
							|| (pl.getEndDate() != null && movie.getEnd() != null && movie.getEnd().before(pl.getEndDate()))) {
						break;
					}
					Track track = new Track(movie.getId(), movie.getIdService(), ManagerPL.TRACKS_DIR + "/" + movie.getUrl(),
							extension(movie.getUrl()), movie.getCrc(), 1, 30);
					// Weight is how many copies of the track go into each matching playlist.
					addRandomTracks(pl, track, movie.getWeight());
				}
			}
		}
		if (log != null) {
			log.info("Заполнение завершено");
		}
	}

	/**
	 * Вставляет ролик в плейлист указанное количество раз в произвольные точки
	 * 
	 * @param pl
	 * @param track
	 * @param count
	 */
	private static void addRandomTracks(PlayList pl, Track track, int count) {
		Date seedDate = new Date();
		Random r = new Random(seedDate.getTime());
		for (int i = 0; i < count; i++) {
			// nextFloat is in [0,1), so index stays below the track count, and an empty playlist
			// gets index 0. The Random is seeded from the current time on each call, so calls in
			// the same millisecond produce the same positions.
			int index = (int) (r.nextFloat() * pl.getTrackCount());
			pl.insertTrack(index, track);
		}
	}

	/**
	 * Заменяет дефолтные плейлисты в наборе указанным
	 */
	private static void replaceDefault(PlayList dpl, ArrayList<PlayList> pls) {
		// Удаляем прежние дефолтные плейлисты
		for (PlayList pl : pls) {
			if (pl.isDefault()) {
				pls.remove(pl);
			}
		}
		pls.add(dpl);
	}

	/* Дополнительные методы */

	/**
	 * Возвращает дефолтный плейлист, но если он лежит в расписании то тот. Если его не
	 * существует, то создает новый.
	 * 
	 * @return дефолтный PlayList
	 */
	public static PlayList findOrCreateDefault(ArrayList<PlayList> pls) {
		for (PlayList pl : pls) {
			if (pl.isDefault()) {
				return pl;
			}
		}
		PlayList defPL = createDefault();
		pls.add(defPL);
		return defPL;
	}

	/**
	 * @return PlayList, содержащий дефолтный набор трэков
	 */
	public static PlayList createDefault() {
		PlayList defPL = new PlayList(null, null, true);

		// По умолчанию добавляем все дэфолтные ролики, пропуская дирректории и файл playlist
		File trackDirectory = new File(ManagerPL.TRACKS_DIR);
		boolean isEmptyDirectory = true;
		if (trackDirectory.exists()) {
			for (File trackFile : trackDirectory.listFiles()) {
				// The file named "playlist" and subdirectories are not tracks.
				if (!trackFile.isDirectory() && !trackFile.getName().equals("playlist")) {
					addRandomTracks(defPL, new Track(0, null, trackFile.getAbsolutePath(),
							extension(trackFile.getAbsolutePath()), 0, 1, 7), 1);
					isEmptyDirectory = false;
				}
			}
		}
		// В любом случае набор трэков не должен быть пустым, по-умолчанию добавляем дэфолтный файл
		if (isEmptyDirectory) {
			// Если папка пуста, добавляем файл default.mp4
			addRandomTracks(defPL, new Track(0, null, ManagerPL.TRACKS_DIR + "/default.mp4", "mp4", 0, 1, 30), 1);
		}
		return defPL;
	}
	
	private static String extension(String url) {
		if (url == null) {
			throw new IllegalArgumentException("Передан пустой url");
		}
		// "dir/clip.mp4" gives "mp4". A name without a dot is returned whole.
		String[] parts = url.split("\\.");
		return parts[parts.length - 1];
	}

	public static PlayList getActivePlaylist(ArrayList<PlayList> pls) {
		// Если расписаний еще нет, то возвращаем дефолтный плейлист (не нул)
		if (pls == null) {
			// A null list gives a fresh default playlist rather than null.
			return createDefault();
		}
		// Проходим все плейлисты
		for (PlayList pl : pls) {
			// The first active playlist in list order wins. The default one is never active, so it
			// is only the fallback.
			if (isActiveNow(pl)) {
				return pl;
			}
		}
		// По времени ни один не подходит, ищем дефолтный...
		// Если такого не нашли, создаем новый
		return findOrCreateDefault(pls);
	}

	public static Track getPlayableTrack(PlayList pl) {
		if (pl == null) {
			return null;
		}
		Track nextTrack = pl.nextTrack();
		if (new File(nextTrack.getFilePath()).exists()) {
			return nextTrack;
		}
		// Данный трэк не воспроизводим - проверяем опять
		if (hasExistingFile(pl)) {
			do {
				nextTrack = pl.nextTrack();
			} while (!new File(nextTrack.getFilePath()).exists());
		} else {
			return null;
		}
		return nextTrack;
	}

	public static PlayList buildServicePlaylist(int id, PlayList origin, Logger log) {
		if (log != null) {
			log.info("Формирую сервисный плейлист. idService=" + id);
		}
		// Заполняем плейлист для данного сервиса
		PlayList sPL = new PlayList(origin.getStartDate(), origin.getEndDate(), false);
		for (Track track : origin.getTracks()) {
			if (track.getIdService() != null && (track.getIdService().equals(id))) {
				sPL.addTrack(track);
			}
		}
		if (sPL.getTrackCount() == 0) {
			if (log != null) {
				log.info("Нет роликов для данного сервиса");
			}
			// A service with no tracks in the source playlist gets null rather than an empty
			// playlist.
			return null;
		}
		// Проверяем активность сервисного плейлиста
		if (PlaylistBuilder.isActiveNow(sPL)) {
			if (log != null) {
				log.info("Формирование успешно завершено");
			}
			return sPL;
		}
		// Неактивен - сервисного плейлиста нет
		if (log != null) {
			log.info("Ролики для данного сервиса не найдены на диске");
		}
		return null;
	}

	public static boolean isActiveNow(PlayList pl) {
		if (pl == null) {
			return false;
		}
		// The default playlist has no dates and is handled by getActivePlaylist instead.
		if (pl.isDefault()) {
			return false;
		}
		// Устанавливаем время до начала суток
		Date now = new Date();
		now.setHours(0);
		now.setMinutes(0);
		// A value of -1 seconds rolls back to one second before today's midnight, so strict
		// after() also accepts a start of exactly 00:00:00.
		now.setSeconds(-1);
		// Устанавливаем время конца суток
		Date end = new Date();
		// Hour 24 rolls over to the next midnight, the exclusive end of today.
		end.setHours(24);
		end.setMinutes(0);
		end.setSeconds(0);
		// Если начало и конец плейлиста совпадают, то плэйлист может
		// воспроизводиться только в этот день
		if (pl.getStartDate() != null && pl.getStartDate().equals(pl.getEndDate())) {
			if (pl.getStartDate().after(now) && pl.getStartDate().before(end)) {
				if (hasExistingFile(pl)) {
					return true;
				}
			}
		} else {
			// Проверяем в обычном порядке
			if ((pl.getStartDate() == null && pl.getEndDate() == null) || (pl.getStartDate() == null && now.before(pl.getEndDate()))
					|| (pl.getEndDate() == null && end.after(pl.getStartDate()))
					|| (pl.getStartDate() != null && pl.getEndDate() != null && now.before(pl.getEndDate()) && end
							.after(pl.getStartDate()))) {
				if (hasExistingFile(pl)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean hasExistingFile(PlayList pl) {
		if (pl == null) {
			return false;
		}
		
		for (Track track : pl.getTracks()) {
			// Файл существует => плейлист воспроизводим
			if (new File(track.getFilePath()).exists()) {
				return true;
			}
		}
		
		return false;
	}
}
